/*
 * Checks CourseDetailViewModel for courses and packages: its syllabus tree and the navigation
 * actions it emits. It also checks InstructorViewModel's course list and LibraryViewModel's
 * purchase filters and paging. Ownership is set by writing the student's enrollments straight into
 * the test server's context. Navigation is read one NavAction at a time from eventFlow, with a
 * five-second limit on each read.
 */
package courses

import TestApp
import androidx.lifecycle.SavedStateHandle
import app.coursedetail.CourseDetailViewModel
import app.nav.NavAction
import app.nav.NavRoute
import com.selvario.models.PricingWrapper
import instructor.state.InstructorViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import library.EnrollmentFilter
import library.LibraryViewModel
import org.koin.core.parameter.parametersOf

class CourseDetailTest {

    /**
     * Builds a detail view model from the id and type, the two route arguments it reads.
     */
    private fun detail(id: String, type: String) = TestApp.koin.get<CourseDetailViewModel> {
        parametersOf(SavedStateHandle(mapOf("courseId" to id, "type" to type)))
    }

    /**
     * Each action under test is expected to emit exactly one NavAction, which this call takes as
     * the next emission.
     */
    private suspend fun CourseDetailViewModel.next(): NavAction = withTimeout(5_000) { eventFlow.first() }

    @Test
    fun courseAndPackageDetailShowWhatTheStudentOwns() = runBlocking {
        val student = signIn("stu-detail")
        // With no enrollments the course is not purchased, and its content sections come in a
        // fixed type order.
        var state = detail("c-phys-1", "COURSE").state.await { !it.isLoading }
        assertFalse(state.isPurchased)
        assertEquals(listOf("TITLE", "INSTRUCTOR_DETAIL", "PRICING", "CHAPTERS", "FAQ"), state.courseContent!!.map { it.type })

        // Owning the package opens its courses too.
        TestApp.server.ctx.enrollments[student] = mutableSetOf("pkg-science")
        state = detail("pkg-science", "PACKAGE").state.await { !it.isLoading }
        assertTrue(state.isPurchased)
        assertEquals(listOf("c-phys-1", "c-chem-1"), state.courseContent!!.first { it.type == "COURSES_LIST" }.coursesListWrapper!!.courses!!.map { it.id })
        // c-phys-1 is owned only through the package, yet it reads as purchased.
        assertTrue(detail("c-phys-1", "COURSE").state.await { !it.isLoading }.isPurchased)

        val missing = detail("no-such-course", "COURSE").state.await { !it.isLoading }
        // An unknown id ends loading and puts the server's message in errorMessage.
        assertEquals("No course with this id.", missing.errorMessage?.message)
    }

    @Test
    fun syllabusTreeOpensItemsAndNavigates() = runBlocking {
        signIn("stu-syllabus")
        val vm = detail("c-phys-1", "COURSE")
        vm.state.await { !it.isLoading }
        vm.toggleChapter("ch-mech")
        // The first toggle loads the chapter's items into chapterItems, keyed by chapter id.
        vm.state.await { "ch-mech" in it.chapterItems }
        // Children stay hidden until their parent is expanded.
        assertEquals(listOf("it-mech-intro", "it-mech-quiz", "it-mech-essay"), vm.getVisibleChapters("ch-mech").map { it.first.item.id })
        // Opening a heading item does not navigate. It expands the item under the key
        // "chapter:item", which reveals its two children at level 1.
        vm.openItem("ch-mech", "it-mech-intro", "Introduction", "heading")
        vm.state.await { "ch-mech:it-mech-intro" in it.expandedItems }
        assertEquals(
            listOf("it-mech-intro", "it-mech-video", "it-mech-notes", "it-mech-quiz", "it-mech-essay"),
            vm.getVisibleChapters("ch-mech").map { it.first.item.id }
        )
        assertEquals(1, vm.getVisibleChapters("ch-mech")[1].first.level)
        // Collapsing the chapter removes it from expandedChapters but keeps its loaded items in
        // chapterItems.
        vm.toggleChapter("ch-mech")
        assertFalse("ch-mech" in vm.state.value.expandedChapters)
        assertTrue("ch-mech" in vm.state.value.chapterItems)

        vm.openItem("ch-mech", "it-mech-video", "What is motion", "video")
        assertEquals(NavAction.NavigateWithParams(NavRoute.VIDEO_VIEWER, mapOf("id" to "it-mech-video", "title" to "What is motion")), vm.next())
        // An empty title falls back to "Note" for a pdf item.
        vm.openItem("ch-mech", "it-mech-notes", "", "pdf")
        assertEquals(NavAction.NavigateWithParams(NavRoute.PDF_VIEWER, mapOf("id" to "it-mech-notes", "title" to "Note")), vm.next())
        // The subjective type is upper-cased into the test route's type parameter.
        vm.openItem("ch-mech", "it-mech-essay", "Explain inertia", "subjective")
        assertEquals(NavAction.NavigateWithParams(NavRoute.TEST_INSTRUCTION, mapOf("id" to "it-mech-essay", "title" to "Explain inertia", "type" to "SUBJECTIVE")), vm.next())
        vm.openInstructor("ins-ram")
        assertEquals(NavAction.NavigateWithParams(NavRoute.INSTRUCTOR, mapOf("id" to "ins-ram")), vm.next())
        // The course's single pricing plan supplies second_id for the payment route.
        val plan = vm.state.value.courseContent!!.first { it.type == "PRICING" }.pricingWrapper!!.single()
        vm.startPayment(plan)
        assertEquals(NavAction.NavigateWithParams(NavRoute.PAYMENT, mapOf("id" to "c-phys-1", "second_id" to "plan-phys-1-year", "type" to "COURSE")), vm.next())
        // A plan with no id still navigates, with an empty second_id.
        vm.startPayment(PricingWrapper())
        assertEquals("", (vm.next() as NavAction.NavigateWithParams).params["second_id"])
    }

    @Test
    fun instructorShowsTheirCourses() = runBlocking {
        signIn("stu-instructor")
        val vm = TestApp.koin.get<InstructorViewModel> { parametersOf(SavedStateHandle(mapOf("instructorId" to "ins-sita"))) }
        val state = vm.uiState.await { !it.isLoading }
        assertEquals(listOf("c-chem-1", "c-chem-2", "c-chem-3", "c-eng-1"), state.courses.map { it.id })
        // isFree is true only for c-eng-1, the last course listed.
        assertEquals(listOf(false, false, false, true), state.courses.map { it.isFree })
        assertEquals("#43A047", state.accentColor)
        vm.openCourseDetail("c-eng-1")
        // Opening a course emits NavigateWithData, with the course id as the data.
        assertEquals(NavAction.NavigateWithData(NavRoute.COURSE_DETAIL, "c-eng-1"), withTimeout(5_000) { vm.eventFlow.first() })
    }

    @Test
    fun libraryListsPurchasesByFilter() = runBlocking {
        val student = signIn("stu-library")
        TestApp.server.ctx.enrollments[student] = mutableSetOf("c-chem-1", "pkg-science")
        val vm = TestApp.koin.get<LibraryViewModel>()
        var state = vm.state.await { !it.enrollments.isLoading && it.enrollments.items.isNotEmpty() }
        assertEquals(listOf("c-chem-1", "pkg-science"), state.enrollments.items.map { it.itemId })
        vm.selectFilter(EnrollmentFilter.PACKAGES)
        state = vm.state.await { it.selectedFilter == EnrollmentFilter.PACKAGES && !it.enrollments.isLoading && it.enrollments.items.isNotEmpty() }
        assertEquals(listOf("pkg-science"), state.enrollments.items.map { it.itemId })
        // The package entry carries its course count of 2 from its content.
        assertEquals(2, state.enrollments.items.single().content?.totalCourses)
    }

    @Test
    fun aPageStillLoadingWhenTheFilterChangesStaysOutOfTheNewList() = runBlocking {
        val student = signIn("stu-library-pages")
        val ctx = TestApp.server.ctx
        // Thirteen products: the twelve courses fill the first page of "All", the package is on the second.
        ctx.enrollments[student] = ((1..7).map { "c-phys-$it" } + (1..3).map { "c-chem-$it" } + listOf("c-eng-1", "c-hist-1", "pkg-science")).toMutableSet()
        val vm = TestApp.koin.get<LibraryViewModel>()
        // Thirteen purchases do not fit the first page of "All", so it reports a next page.
        assertTrue(vm.state.await { !it.enrollments.isLoading && it.enrollments.items.isNotEmpty() }.enrollments.hasNextPage)
        // The second page of "All" (the package) is answered only after the courses have loaded.
        ctx.hold("my-purchases?cursor=")
        try {
            // loadMore sends the held cursor request. The filter change then starts a fresh
            // COURSES list, which loads while that request stays held.
            vm.loadMore()
            vm.selectFilter(EnrollmentFilter.COURSES)
            vm.state.await { it.selectedFilter == EnrollmentFilter.COURSES && !it.enrollments.isLoading && it.enrollments.items.isNotEmpty() }
        } finally {
            ctx.release("my-purchases?cursor=")
        }
        delay(500)
        // After the release, the late package page must not be appended: the list holds only
        // COURSE items and has no next page.
        assertEquals(setOf("COURSE"), vm.state.value.enrollments.items.map { it.type }.toSet())
        assertFalse(vm.state.value.enrollments.hasNextPage)
    }
}
