/*
 * One policy page's state: title, loading flag, fetched terms and any error.
 */
package policies

import com.selvario.models.ErrorData
import com.selvario.models.TermsResponse

data class PoliciesUiState(
    val title: String = "",
    val errorMessage: ErrorData? = null,
    val isLoading: Boolean = false,
    val termsResponse: TermsResponse? = null,
)
