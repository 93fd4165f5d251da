/*
 * Holds the state of a course or package detail screen and turns user taps into navigation events.
 * The route decoded from SavedStateHandle supplies courseId and contentType, and init starts
 * loadCourse or loadPackage from them. Every loader writes into one MutableStateFlow exposed as
 * state. Expanding a chapter loads its items once, builds them into a tree on a background
 * dispatcher, and getVisibleChapters flattens that tree using "chapterId:itemId" keys in
 * expandedItems. Navigation requests are sent into a Channel read as eventFlow, so each event
 * reaches a single collector.
 */
package app.coursedetail

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.home.navigation.CourseDetail
import com.selvario.models.ChapterItem
import com.selvario.models.ErrorData
import com.selvario.models.LessonBlockType
import com.selvario.models.PricingWrapper
import com.selvario.models.ProductKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.nav.NavAction
import app.nav.NavRoute
import app.network3.ContentApiClient
import app.result.ApiResult

class CourseDetailViewModel(
    private val repository: ContentApiClient,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {

    /**
     * Empty when there is no SavedStateHandle or the route has no courseId; init then starts no
     * load.
     */
    val courseId: String = savedStateHandle?.let {
        it.toRoute(
            CourseDetail::class,
            emptyMap()
        )
    }?.courseId ?: ""

    /**
     * Decodes the route a second time. When fromValue yields null, the screen is treated as a
     * COURSE.
     */
    val contentType = ProductKind.fromValue(savedStateHandle?.let {
        it.toRoute(
            CourseDetail::class,
            emptyMap()
        )
    }?.type) ?: ProductKind.COURSE

    /**
     * A default Channel is a rendezvous channel: each send suspends its coroutine until a
     * collector of eventFlow takes the event.
     */
    private val eventChannel = Channel<NavAction>()

    val eventFlow: Flow<NavAction> = eventChannel.receiveAsFlow()

    /**
     * Starts as loading so the first frame shows a spinner. isLoading stays true until a load
     * finishes, and no load runs when courseId is empty or contentType is neither COURSE nor
     * PACKAGE.
     */
    private val mutableState = MutableStateFlow(CourseDetailUiState(isLoading = true))
    val state: StateFlow<CourseDetailUiState> = mutableState.asStateFlow()

    init {
        // Only COURSE and PACKAGE start a load; any other kind leaves the initial state unchanged.
        if (courseId.isNotEmpty()) {
            if (contentType==ProductKind.COURSE){
                loadCourse()
            }
            else if (contentType==ProductKind.PACKAGE){
                loadPackage()
            }
        }
    }

    /**
     * With forceRefresh the old content is cleared, so the screen shows an empty loading state.
     * Without it the previous content stays visible while the request runs. Any ApiResult other
     * than success or error only ends loading.
     */
    fun loadCourse(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            if (forceRefresh) {
                mutableState.update { it.copy(isLoading = true, courseContent = null, errorMessage = null) }
            } else {
                mutableState.update { it.copy(isLoading = true, errorMessage = null) }
            }
            val result = repository.fetchCourseDetail(courseId)
            when (result) {
                is ApiResult.SuccessResult -> {
                    val resp = result.data
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            courseContent = resp?.data,
                            isPurchased = resp?.isPurchased ?: false,
                            errorMessage = null
                        )
                    }
                }
                is ApiResult.ErrorResult -> {
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to load course details"
                            )
                        )
                    }
                }
                else -> mutableState.update { it.copy(isLoading = false) }
            }
        }
    }
    /**
     * Does the same as loadCourse but calls fetchPackageDetail, and stores the result in the same
     * courseContent and isPurchased fields.
     */
    fun loadPackage(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            if (forceRefresh) {
                mutableState.update { it.copy(isLoading = true, courseContent = null, errorMessage = null) }
            } else {
                mutableState.update { it.copy(isLoading = true, errorMessage = null) }
            }
            val result = repository.fetchPackageDetail(courseId)
            when (result) {
                is ApiResult.SuccessResult -> {
                    val resp = result.data
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            courseContent = resp?.data,
                            isPurchased = resp?.isPurchased ?: false,
                            errorMessage = null
                        )
                    }
                }
                is ApiResult.ErrorResult -> {
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to load course details"
                            )
                        )
                    }
                }
                else -> mutableState.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * Works on a copy of the set and publishes the new instance. Collapsing a chapter only removes
     * its id; its loaded items stay in chapterItems.
     */
    fun toggleChapter(chapterId: String) {
        val current = state.value.expandedChapters.toMutableSet()
        if (current.contains(chapterId)) {
            current.remove(chapterId)
            mutableState.update { it.copy(expandedChapters = current) }
        } else {
            current.add(chapterId)
            mutableState.update { it.copy(expandedChapters = current) }
            // Items are fetched only the first time a chapter is expanded. Later expansions reuse
            // the cached entry.
            if (!state.value.chapterItems.containsKey(chapterId)) {
                loadChapterItems(chapterId)
            }
        }
    }

    fun toggleSubItem(chapterId: String, itemId: String) {
        // Combines both ids so equal item ids in different chapters expand separately.
        // getVisibleChapters reads the same format.
        val key = "$chapterId:$itemId"
        val current = state.value.expandedItems.toMutableSet()
        if (current.contains(key)) current.remove(key) else current.add(key)
        mutableState.update { it.copy(expandedItems = current) }
    }

    fun toggleFaq(faqId: String) {
        val current = state.value.expandedFaqs.toMutableSet()
        if (current.contains(faqId)) current.remove(faqId) else current.add(faqId)
        mutableState.update { it.copy(expandedFaqs = current) }
    }

    /**
     * Adds the chapter to loadingChapters before the request and removes it on every outcome. A
     * failure sets the screen-wide errorMessage and stores no entry, so the next expand fetches
     * again.
     */
    private fun loadChapterItems(chapterId: String) {
        viewModelScope.launch {
            mutableState.update { it.copy(loadingChapters = it.loadingChapters + chapterId) }
            when (val result = repository.fetchChapterItems(courseId, chapterId = chapterId)) {
                is ApiResult.SuccessResult -> {
                    val nestedItems = result.data?.data
                    // Building runs on Dispatchers.Default because buildChapterTree scans the
                    // whole item list once for each node.
                    val built = withContext(Dispatchers.Default) {
                        buildChapterTree(nestedItems ?: emptyList(), chapterId)
                    }
                    mutableState.update {
                        it.copy(
                            chapterItems = it.chapterItems + (chapterId to built),
                            loadingChapters = it.loadingChapters - chapterId,
                            errorMessage = null
                        )
                    }
                }

                is ApiResult.ErrorResult -> {
                    mutableState.update {
                        it.copy(
                            loadingChapters = it.loadingChapters - chapterId,
                            errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to load chapter items"
                            )
                        )
                    }
                }

                else -> mutableState.update { it.copy(loadingChapters = it.loadingChapters - chapterId) }
            }
        }
    }

    /**
     * Returns nodes in depth-first order, each paired with whether it is expanded. Children of a
     * collapsed node are left out. With roots A (child A1) and B, and only A expanded, the result
     * is [(A,true), (A1,false), (B,false)]. Expansion comes only from expandedItems and never from
     * the node's isExpanded.
     */
    fun getVisibleChapters(chapterId: String): List<Pair<ChapterItemNode, Boolean>> {
        // A chapter that has not been loaded yields an empty list.
        val roots = state.value.chapterItems[chapterId].orEmpty()
        val expanded = state.value.expandedItems
        val out = mutableListOf<Pair<ChapterItemNode, Boolean>>()

        // Flattens the tree, descending only into expanded nodes
        fun dfs(nodes: List<ChapterItemNode>) {
            for (node in nodes) {
                val key = "$chapterId:${node.item.id}"
                val isExpanded = expanded.contains(key)
                out.add(node to isExpanded)

                // A node is always emitted, but its children are visited only when its key is in
                // expandedItems.
                if (isExpanded && node.children.isNotEmpty()) {
                    dfs(node.children)
                }
            }
        }

        dfs(roots)
        return out
    }


    /**
     * Sends the instructor id as the "id" parameter of the INSTRUCTOR route.
     */
    fun openInstructor(instructorId: String) {
        viewModelScope.launch {
            eventChannel.send(
                NavAction.NavigateWithParams(
                    NavRoute.INSTRUCTOR,
                    mapOf("id" to instructorId)
                )
            )
        }
    }

    /**
     * Clears only errorMessage, for example after the error has been shown. Loaded content and
     * expansion state stay as they are.
     */
    fun resetState() {
        mutableState.update { it.copy(errorMessage = null) }
    }

    /**
     * Passes the target id as route data rather than as a parameter map, so it can open a
     * different course than courseId.
     */
    fun openCourseDetail(targetCourseId: String) {
        viewModelScope.launch {
            eventChannel.send(
                NavAction.NavigateWithData(
                    NavRoute.COURSE_DETAIL,
                    targetCourseId
                )
            )
        }
    }

    /**
     * A missing plan id is sent as an empty string. The type goes as the enum name.
     */
    fun startPayment(plan: PricingWrapper) {
        viewModelScope.launch {
            eventChannel.send(
                NavAction.NavigateWithParams(
                    NavRoute.PAYMENT,
                    mapOf("id" to courseId, "second_id" to (plan.id ?: ""), "type" to contentType.name)
                )
            )
        }
    }

    /**
     * Maps the raw type string through LessonBlockType.fromValue. Titles are cut to their first 45
     * characters, and a null or blank result falls back to a label. For example, title "   " on a
     * PDF is sent as "Note".
     */
    fun openItem(chapterId: String, itemId: String, title: String?, type: String?) {
        val blockType = LessonBlockType.fromValue(type)
        viewModelScope.launch {
            when (blockType) {
                LessonBlockType.PDF,
                LessonBlockType.DOCUMENT -> {
                    eventChannel.send(
                        NavAction.NavigateWithParams(
                            NavRoute.PDF_VIEWER,
                            mapOf(
                                "id" to itemId,
                                "title" to (title?.take(45)?.takeIf { it.isNotBlank() } ?: "Note")
                            )
                        )
                    )
                }
                // Videos open VIDEO_VIEWER with the default title "Video".
                LessonBlockType.VIDEO -> {
                    eventChannel.send(
                        NavAction.NavigateWithParams(
                            NavRoute.VIDEO_VIEWER,
                            mapOf(
                                "id" to itemId,
                                "title" to (title?.take(45)?.takeIf { it.isNotBlank() } ?: "Video")
                            )
                        )
                    )
                }
                // QUIZ and SUBJECTIVE both open TEST_INSTRUCTION and differ only in the "type"
                // value, "MCQ" or "SUBJECTIVE".
                LessonBlockType.QUIZ->{
                    eventChannel.send(
                        NavAction.NavigateWithParams(
                            NavRoute.TEST_INSTRUCTION,
                            mapOf(
                                "id" to itemId,
                                "title" to (title?.take(45)?.takeIf { it.isNotBlank() } ?: "Quiz"),
                                "type" to "MCQ"
                            )
                        )
                    )
                }
                LessonBlockType.SUBJECTIVE->{
                    eventChannel.send(
                        NavAction.NavigateWithParams(
                            NavRoute.TEST_INSTRUCTION,
                            mapOf(
                                "id" to itemId,
                                "title" to (title?.take(45)?.takeIf { it.isNotBlank() } ?: "Quiz"),
                                "type" to "SUBJECTIVE"
                            )
                        )
                    )
                }
                // Headings and unknown types toggle the item's expansion
                else -> toggleSubItem(chapterId, itemId)
            }
        }
    }

    /**
     * Roots are items with a null or empty parentItemId. Siblings are ordered by order. An item is
     * placed only if its parent chain reaches a root, so an item whose parentItemId matches no item is
     * left out. Roots get level 0, their children level 1, and so on.
     */
    private fun buildChapterTree(items: List<ChapterItem>, chapterId: String): List<ChapterItemNode> {
        // Skips the filtering and sorting when the chapter has no items.
        if (items.isEmpty()) return emptyList()
        val roots = items
            .filter { it.parentItemId.isNullOrEmpty() }
            .sortedWith(compareBy(ChapterItem::order))

        // Finds children by scanning all items for a matching parentItemId. With n items this
        // costs about n² comparisons. Recursion starts only from roots, so items whose chain never
        // reaches a root are never visited.
        fun buildNode(item: ChapterItem, level: Int): ChapterItemNode {
            val children = items
                .filter { it.parentItemId == item.id }
                .sortedBy { it.order }
                .map { child -> buildNode(child, level + 1) }
            return ChapterItemNode(
                item = item,
                chapterId = chapterId,
                level = level,
                isExpanded = item.isExpandedByDefault == true,
                children = children
            )
        }

        // Each root starts the recursion at level 0, and the result keeps the roots in their
        // sorted order.
        return roots.map { buildNode(it, 0) }
    }

}
