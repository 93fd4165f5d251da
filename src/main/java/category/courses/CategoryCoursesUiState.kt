/*
 * Holds the screen state for one category's courses: the subcategory list and current selection,
 * cursor-paged course results, and a dismissible error.
 */
package category.courses

import com.selvario.models.CourseData
import com.selvario.models.CursorPagingState
import com.selvario.models.ErrorData
import com.selvario.models.SubcategoryItem

data class CategoryCoursesUiState(
    val isSubCategoryLoading: Boolean = false,
    val subCategories: List<SubcategoryItem> = emptyList(),
    val selectedSubCategory: SubcategoryItem? = null,
    val courses: CursorPagingState<CourseData> = CursorPagingState(),
    val errorMessage: ErrorData? = null
)
