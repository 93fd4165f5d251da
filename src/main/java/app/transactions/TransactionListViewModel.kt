/*
 * Loads transactions page by page from the API client and fetches single invoice details,
 * publishing every change as a new TransactionListUiState through one StateFlow. Construction
 * starts the first-page load, and every request runs in the view model's scope. Paging appends to
 * the list and is gated by hasMore, isPaginating and isLoading, so it can only follow a finished
 * first load. Invoice requests keep one running job at a time, and the clear functions let the
 * screen dismiss a shown invoice or an error.
 */
package app.transactions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.ErrorData
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.network3.StudentApiClient
import app.result.ApiResult

class TransactionListViewModel(
    private val repository: StudentApiClient
) : ViewModel() {

    private val _uiState = MutableStateFlow(TransactionListUiState())
    val uiState: StateFlow<TransactionListUiState> = _uiState.asStateFlow()

    /**
     * Tracks the running invoice request so that a request for another id can cancel it.
     */
    private var invoiceJob: Job? = null

    init {
        loadFirstPage()
    }

    fun loadFirstPage() {
        viewModelScope.launch {
            // The old list stays in place during a reload and after a failed one; only the error
            // is cleared up front.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = repository.fetchTransactions(page = 1)) {
                is ApiResult.SuccessResult -> {
                    // A null payload gives an empty list, one page, no more pages and the previous
                    // meta.
                    val data = result.data?.data
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            transactions = data?.transactions ?: emptyList(),
                            currentPage = 1,
                            totalPages = data?.pagination?.totalPages ?: 1,
                            hasMore = data?.pagination?.hasMore ?: false,
                            meta = data?.meta ?: it.meta
                        )
                    }
                }
                is ApiResult.ErrorResult -> _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = ErrorData(
                            title = result.title ?: "Error",
                            message = result.errorMessage ?: "Failed to load transactions"
                        )
                    )
                }
                else -> _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun loadNextPage() {
        val state = _uiState.value
        // The state is read once here, so the page number below comes from this snapshot; for
        // example, currentPage 2 with hasMore true requests page 3.
        if (!state.hasMore || state.isPaginating || state.isLoading) return

        viewModelScope.launch {
            val nextPage = state.currentPage + 1
            _uiState.update { it.copy(isPaginating = true) }
            when (val result = repository.fetchTransactions(page = nextPage)) {
                is ApiResult.SuccessResult -> {
                    val data = result.data?.data
                    _uiState.update {
                        it.copy(
                            isPaginating = false,
                            transactions = it.transactions + (data?.transactions ?: emptyList()),
                            currentPage = nextPage,
                            totalPages = data?.pagination?.totalPages ?: it.totalPages,
                            hasMore = data?.pagination?.hasMore ?: false
                        )
                    }
                }
                else -> _uiState.update { it.copy(isPaginating = false) }
            }
        }
    }

    fun loadInvoice(invoiceId: String) {
        // Only a repeat for the invoice already being fetched is ignored; another id cancels it and
        // starts its own request.
        if (_uiState.value.loadingInvoiceId == invoiceId) return // already loading
        // The new job sets loadingInvoiceId to its own id, replacing the cancelled request's
        // value.
        invoiceJob?.cancel()
        invoiceJob = viewModelScope.launch {
            _uiState.update { it.copy(loadingInvoiceId = invoiceId, invoiceError = null) }
            when (val result = repository.fetchTransactionDetail(invoiceId)) {
                is ApiResult.SuccessResult -> {
                    val data = result.data?.data
                    // A success with no payload is reported as a not-found error rather than an
                    // empty sheet.
                    if (data != null) _uiState.update { it.copy(loadingInvoiceId = null, invoiceDetail = data) }
                    else _uiState.update { it.copy(loadingInvoiceId = null, invoiceError = ErrorData("Error", "Invoice not found")) }
                }
                is ApiResult.ErrorResult -> _uiState.update {
                    it.copy(
                        loadingInvoiceId = null,
                        invoiceError = ErrorData(
                            title = result.title ?: "Error",
                            message = result.errorMessage ?: "Failed to load invoice"
                        )
                    )
                }
                else -> _uiState.update { it.copy(loadingInvoiceId = null) }
            }
        }
    }

    /**
     * loadInvoice never clears invoiceDetail, so a shown invoice stays until this is called or a
     * later fetch succeeds.
     */
    fun clearInvoiceDetail() = _uiState.update { it.copy(invoiceDetail = null) }
    fun clearError() = _uiState.update { it.copy(errorMessage = null) }
    fun clearInvoiceError() = _uiState.update { it.copy(invoiceError = null) }
}
