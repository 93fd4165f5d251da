/*
 * Exercises the course-browsing screens that are built from SavedStateHandle route arguments.
 * CategoryCoursesViewModel follows its selected subcategory, PelleDorViewModel pages a section to
 * its end, and several holders and view models only read their arguments. Two tests hold server
 * paths so that a page is answered after the list it belongs to has been replaced. They then check
 * that the late page is not merged into the new list.
 */
package courses

import TestApp
import androidx.lifecycle.SavedStateHandle
import app.category.SectionCategoryHolder
import app.data.JsonConfig
import app.html.HtmlViewerViewModel
import app.notices.NoticeResponseHolder
import app.pelledor.PelleDorViewModel
import app.photo.FullPhotoViewModel
import category.courses.CategoryCoursesViewModel
import com.selvario.models.CategoryData
import com.selvario.models.CategoryResponseWrapper
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.koin.core.parameter.parametersOf

class CatalogTest {

    @Test
    fun categoryCoursesFollowTheSelectedSubcategory() = runBlocking {
        signIn()
        // The handle carries the route arguments the view model reads when it is created; Koin
        // passes it in through parametersOf.
        val vm = TestApp.koin.get<CategoryCoursesViewModel> {
            parametersOf(SavedStateHandle(mapOf("title" to "Science", "mainCategoryId" to "cat-science")))
        }
        // The first subcategory is selected once they load, and its courses are listed; a chosen one lists its own.
        var state = vm.uiStateFlow.await { it.selectedSubCategory != null && !it.courses.isLoading && it.courses.items.size == 7 }
        assertEquals(listOf("sub-physics", "sub-chemistry"), state.subCategories.map { it.id })
        assertEquals((1..7).map { "c-phys-$it" }, state.courses.items.map { it.id })

        vm.selectSubCategory(state.subCategories[1])
        state = vm.uiStateFlow.await { !it.courses.isLoading && it.courses.items.size == 3 }
        assertEquals(listOf("c-chem-1", "c-chem-2", "c-chem-3"), state.courses.items.map { it.id })
        // Going back to Physics reloads its full list. hasNextPage false means all seven came on
        // one page.
        vm.selectSubCategory(state.subCategories[0])
        state = vm.uiStateFlow.await { !it.courses.isLoading && it.courses.items.size == 7 }
        assertEquals((1..7).map { "c-phys-$it" }, state.courses.items.map { it.id })
        assertFalse(state.courses.hasNextPage)
    }

    @Test
    fun aPageStillLoadingWhenTheSubcategoryChangesStaysOutOfItsList() = runBlocking {
        signIn()
        val ctx = TestApp.server.ctx
        // The subcategories come late, so the list opens unfiltered: nine of the category's ten
        // courses. Its next page is answered only after Physics, selected once they load, has its list.
        ctx.hold("cat-science/subcategories")
        // Holding every request that carries a cursor delays the second page of the unfiltered
        // list.
        ctx.hold("content?cursor=")
        val vm = TestApp.koin.get<CategoryCoursesViewModel> {
            parametersOf(SavedStateHandle(mapOf("title" to "Science", "mainCategoryId" to "cat-science")))
        }
        try {
            // The unfiltered first page reports a next page, so loadNextPage sends the held cursor
            // request.
            assertTrue(vm.uiStateFlow.await { !it.courses.isLoading && it.courses.items.isNotEmpty() }.courses.hasNextPage)
            vm.loadNextPage()
            // Releasing the subcategories lets Physics be selected and its seven courses load
            // while the cursor request is still held.
            ctx.release("cat-science/subcategories")
            vm.uiStateFlow.await { it.selectedSubCategory != null && !it.courses.isLoading && it.courses.items.size == 7 }
        } finally {
            ctx.release("cat-science/subcategories")
            ctx.release("content?cursor=")
        }
        // After the cursor answer arrives, the list must still be Physics' seven with no next
        // page.
        delay(500)
        assertEquals((1..7).map { "c-phys-$it" }, vm.uiStateFlow.value.courses.items.map { it.id })
        assertFalse(vm.uiStateFlow.value.courses.hasNextPage)
    }

    @Test
    fun sectionCoursesPageToTheEndAndStop() = runBlocking {
        signIn()
        val vm = TestApp.koin.get<PelleDorViewModel> {
            parametersOf(SavedStateHandle(mapOf("sectionId" to "sec-featured", "title" to "Featured")))
        }
        // Featured opens with nine items and a next page.
        var state = vm.uiState.await { !it.courses.isLoading && it.courses.items.isNotEmpty() }
        assertEquals("Featured", state.wrapperTitle)
        assertEquals(9, state.courses.items.size)
        assertTrue(state.courses.hasNextPage)

        vm.loadNextPage()
        // The second page adds two more, giving eleven distinct ids, and hasNextPage turns false.
        state = vm.uiState.await { !it.courses.isPaginating && it.courses.items.size > 9 }
        assertEquals(11, state.courses.items.size)
        assertEquals(11, state.courses.items.map { it.id }.distinct().size)
        assertFalse(state.courses.hasNextPage)

        // Past the last page nothing more is asked for.
        vm.loadNextPage()
        // isPaginating stays false after the wait, so no request was started past the last page.
        delay(200)
        assertFalse(vm.uiState.value.courses.isPaginating)
        assertEquals(11, vm.uiState.value.courses.items.size)
    }

    @Test
    fun routeReadersShowTheirArguments() {
        val grid = CategoryResponseWrapper(title = "Browse", category = listOf(CategoryData(name = "Science", id = "cat-science")))
        val holder = TestApp.koin.get<SectionCategoryHolder> {
            // The grid is encoded with the shared JsonConfig serializer, the same form in which
            // the route carries it.
            parametersOf(SavedStateHandle(mapOf("categoriesJson" to JsonConfig.json.encodeToString(CategoryResponseWrapper.serializer(), grid))))
        }
        assertEquals(grid, holder.categoryResponse)
        val broken = TestApp.koin.get<SectionCategoryHolder> { parametersOf(SavedStateHandle(mapOf("categoriesJson" to "{not json"))) }
        // Unparsable JSON gives an empty CategoryResponseWrapper instead of throwing.
        assertEquals(CategoryResponseWrapper(), broken.categoryResponse)

        val html = TestApp.koin.get<HtmlViewerViewModel> { parametersOf(SavedStateHandle(mapOf("title" to "Terms", "html" to "<p>Be kind</p>"))) }
        assertEquals("Terms", html.title)
        assertEquals("<p>Be kind</p>", html.content)

        val photo = TestApp.koin.get<FullPhotoViewModel> { parametersOf(SavedStateHandle(mapOf("imageUrl" to "https://cdn.example.invalid/a.png"))) }
        assertEquals("https://cdn.example.invalid/a.png", photo.photoUrl)

        // The notice id is read from the "_id" key.
        val notices = TestApp.koin.get<NoticeResponseHolder> { parametersOf(SavedStateHandle(mapOf("noticesJson" to "[{\"_id\": \"n1\", \"title\": \"Exam on Friday\"}]"))) }
        assertEquals(listOf("Exam on Friday"), notices.notices.map { it.title })
    }
}
