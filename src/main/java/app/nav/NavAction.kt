/*
 * Navigation commands that move up or down, or go to a NavRoute with string parameters or one
 * optional string.
 */
package app.nav

sealed class NavAction {
    data object NavigateUp : NavAction()
    data object NavigateDown : NavAction() 
    data class NavigateWithParams(
        val route: NavRoute,
        val params: Map<String, String> = emptyMap()
    ) : NavAction()
    data class NavigateWithData(
        val route: NavRoute,
        val data: String?
    ) : NavAction()
}
