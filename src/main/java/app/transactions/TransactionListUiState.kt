/*
 * Holds one immutable snapshot of the transactions screen: the paged list and its loading flags,
 * the invoice being fetched or shown, and the PDF download status.
 */
package app.transactions

import com.selvario.models.ErrorData
import com.selvario.models.StudentTransaction
import com.selvario.models.TransactionDetailData
import com.selvario.models.TransactionMeta

/**
 * Defaults describe a first load in progress with a single empty page.
 */
data class TransactionListUiState(
    val isLoading: Boolean = true,
    val isPaginating: Boolean = false,
    val transactions: List<StudentTransaction> = emptyList(),
    val currentPage: Int = 1,
    val totalPages: Int = 1,
    val hasMore: Boolean = false,
    val meta: TransactionMeta = TransactionMeta(),
    val errorMessage: ErrorData? = null,
    // Invoice sheet state
    val loadingInvoiceId: String? = null,
    val invoiceDetail: TransactionDetailData? = null,
    val invoiceError: ErrorData? = null,
    // PDF download
    val isDownloadingPdf: Boolean = false,
    val pdfError: ErrorData? = null
)
