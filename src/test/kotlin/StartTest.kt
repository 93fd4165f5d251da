/*
 * Checks that starting the program through TestApp yields a Koin graph in which every unqualified
 * ViewModel definition can be built. It collects the distinct bean definitions and builds each one
 * with a SavedStateHandle filled from args, plus a NavBackStackEntry for the payment arguments.
 * Every failure goes into one list, so a single run reports all the view models that fail, each
 * with its exception.
 */
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavType
import androidx.navigation.internal.NavContext
import androidx.savedstate.savedState
import kotlinx.coroutines.cancel
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.definition.Kind
import org.koin.core.parameter.parametersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The program started as main starts it, against the stand-in: every view model registered in
 * its Koin graph resolves, with its route's arguments where it has a route.
 */
class StartTest {
    /**
     * One map holds the route arguments of every view model, so the same handle serves them all.
     * Values have the type each route is given, for example order as the Int 1 and isProduction as
     * the Boolean false.
     */
    private val args = mapOf(
        "courseId" to "c-phys-1", "pricingPlanId" to "plan-phys-1-year", "type" to "COURSE", "title" to "Title",
        "itemId" to "it-mech-video", "attemptId" to "a1", "order" to 1, "quizId" to "it-mech-quiz", "testId" to "it-mech-quiz",
        "mainCategoryId" to "cat-science", "sectionId" to "sec-popular", "instructorId" to "ins-1", "imageUrl" to "x.png",
        "categoriesJson" to "[]", "noticesJson" to "[]", "pdfUrl" to "files/x.pdf", "phoneNumber" to "9800000001",
        "merchantId" to "m", "merchantSecret" to "s", "isProduction" to false, "amount" to "1", "productName" to "p",
        "productId" to "p", "callbackUrl" to "c", "environment" to "TEST", "merchantAuthToken" to "t",
    )

    @OptIn(KoinInternalApi::class)
    @Test
    fun everyRegisteredViewModelResolves() {
        val koin = TestApp.koin
        // The same definition can sit under more than one registry key, so distinct() keeps each
        // view model once. Only ViewModel subtypes without a qualifier are kept.
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
            .filter { ViewModel::class.java.isAssignableFrom(it.primaryType.java) && it.qualifier == null }
        // Without a floor, a graph that loaded few or no view models would pass with an empty
        // failure list.
        assertTrue(definitions.size >= 40, "view models registered: ${definitions.size}")
        val failures = definitions.mapNotNull { definition ->
            val type = definition.primaryType
            // For PoliciesViewModel the type entry becomes the Int 1, as its route passes a number
            // (AccountTest passes 2). Every other view model keeps the String "COURSE".
            val handle = SavedStateHandle(if (type.simpleName == "PoliciesViewModel") args + ("type" to 1) else args)
            // A view model made by a factory has its viewModelScope cancelled so its launched work
            // stops after the check. Singletons are left alone because the graph still holds them.
            runCatching { koin.get<ViewModel>(type, null) { parametersOf(handle, paymentEntry()) } }
                .onSuccess { if (definition.kind == Kind.Factory) it.viewModelScope.cancel() }
                .exceptionOrNull()?.let { "${type.simpleName}: $it" }
        }
        // Comparing with an empty list puts every failing view model and its exception into the
        // assertion message.
        assertEquals(emptyList(), failures)
    }

    private fun paymentEntry(): NavBackStackEntry {
        // The destination declares courseId, pricingPlanId and type as String arguments, and the
        // saved state keeps only those three keys from args. The entry therefore carries c-phys-1,
        // plan-phys-1-year and COURSE.
        val destination = NavDestination("composable").apply {
            listOf("courseId", "pricingPlanId", "type").forEach { addArgument(it, NavArgument.Builder().setType(NavType.StringType).build()) }
        }
        return NavBackStackEntry.create(NavContext(), destination, savedState(args.filterKeys { it in listOf("courseId", "pricingPlanId", "type") }))
    }
}
