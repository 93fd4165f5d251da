/*
 * Collects the app.di6 factories into two Koin modules. Each featureModule lambda entry makes a
 * new factory on every resolution, calls create with the definition's scope and parameters, and
 * casts the ViewModel result back to the declared class so Koin keys the definition by that class.
 * Three entries instead pass a factory instance directly as the definition, so the bound type
 * comes from that factory's declared result and no cast is written. downloadManagerModule binds
 * DownloadManager on its own, outside the view model definitions.
 */
package app.di6

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * The view models that the app.di6 factories build (featureModule), each as a Koin viewModel
 * definition, and the non-view-model pieces they build (downloadManagerModule).
 */
object FeatureModules {
    val downloadManagerModule = module {
        // factory, not single: every injection builds a new DownloadManager from that caller's
        // parameters, and the bound type is inferred as DownloadManager from create's return type.
        factory { params -> DownloadManagerFactory().create(this, params) }
    }

    val featureModule = module {
        // The cast is needed because create returns ViewModel; if a factory ever returned another
        // class, the ClassCastException would surface only when this definition is first resolved,
        // not when the module loads.
        viewModel<category.courses.CategoryCoursesViewModel> { params -> CategoryCoursesViewModelFactory().create(this, params) as category.courses.CategoryCoursesViewModel }
        viewModel<app.pelledor.PelleDorViewModel> { params -> PelleDorViewModelFactory().create(this, params) as app.pelledor.PelleDorViewModel }
        viewModel<app.category.SectionCategoryHolder> { params -> SectionCategoryHolderFactory().create(this, params) as app.category.SectionCategoryHolder }
        viewModel<app.coursedetail.CourseDetailViewModel> { params -> CourseDetailViewModelFactory().create(this, params) as app.coursedetail.CourseDetailViewModel }
        viewModel<instructor.state.InstructorViewModel> { params -> InstructorViewModelFactory().create(this, params) as instructor.state.InstructorViewModel }
        viewModel<library.LibraryViewModel> { params -> LibraryViewModelFactory().create(this, params) as library.LibraryViewModel }
        viewModel<app.bookmarks.BookmarkViewModel> { params -> BookmarkViewModelFactory().create(this, params) as app.bookmarks.BookmarkViewModel }
        viewModel<app.bookmarks.CommentsViewModel> { params -> CommentsViewModelFactory().create(this, params) as app.bookmarks.CommentsViewModel }
        viewModel<app.html.HtmlViewerViewModel> { params -> HtmlViewerViewModelFactory().create(this, params) as app.html.HtmlViewerViewModel }
        viewModel<app.photo.FullPhotoViewModel> { params -> FullPhotoViewModelFactory().create(this, params) as app.photo.FullPhotoViewModel }
        viewModel<app.notices.NoticeResponseHolder> { params -> NoticeResponseHolderFactory().create(this, params) as app.notices.NoticeResponseHolder }
        viewModel<app.livesession.LiveSessionViewModel> { params -> LiveSessionViewModelFactory().create(this, params) as app.livesession.LiveSessionViewModel }
        viewModel<app.inapp.InAppMessageViewModel> { params -> InAppMessageViewModelFactory().create(this, params) as app.inapp.InAppMessageViewModel }
        viewModel<app.notifications.NotificationViewModel> { params -> NotificationViewModelFactory().create(this, params) as app.notifications.NotificationViewModel }
        viewModel<app.update.AppUpdateViewModel> { params -> AppUpdateViewModelFactory().create(this, params) as app.update.AppUpdateViewModel }
        viewModel<policies.PoliciesViewModel> { params -> PoliciesViewModelFactory().create(this, params) as policies.PoliciesViewModel }
        viewModel<app.profile2.EditProfileViewModel> { params -> EditProfileViewModelFactory().create(this, params) as app.profile2.EditProfileViewModel }
        // The factory and class names differ here: ProfileScreenViewModelFactory is what builds
        // app.profile.ProfileViewModel.
        viewModel<app.profile.ProfileViewModel> { params -> ProfileScreenViewModelFactory().create(this, params) as app.profile.ProfileViewModel }
        // Two classes named TestViewModel are registered, one from app.test.viewmodel and one from
        // app.quiz.state; Koin keys them by class, so both definitions coexist without a
        // qualifier.
        viewModel<app.test.viewmodel.TestViewModel> { params -> TestViewModelFactory().create(this, params) as app.test.viewmodel.TestViewModel }
        viewModel<app.quiz.state.TestViewModel> { params -> QuizTestViewModelFactory().create(this, params) as app.quiz.state.TestViewModel }
        viewModel<app.quiz.state.SubjectiveTestViewModel> { params -> SubjectiveTestViewModelFactory().create(this, params) as app.quiz.state.SubjectiveTestViewModel }
        viewModel<app.testscore.TestScoreViewModel> { params -> TestScoreViewModelFactory().create(this, params) as app.testscore.TestScoreViewModel }
        viewModel<app.answerdetail.AnswerDetailViewModel> { params -> AnswerDetailViewModelFactory().create(this, params) as app.answerdetail.AnswerDetailViewModel }
        viewModel<leaderboard.LeaderboardViewModel> { params -> LeaderboardViewModelFactory().create(this, params) as leaderboard.LeaderboardViewModel }
        // The factory object itself is the definition, which works because it implements Function2
        // of Scope, ParametersHolder and its result, the same shape as Koin's definition type.
        viewModel(definition = VideoViewerViewModelFactory())
        viewModel(definition = PdfNotesViewModelFactory())
        viewModel(definition = DownloadsViewModelFactory())
        viewModel<app.payment.PaymentViewModel> { params -> PaymentViewModelFactory().create(this, params) as app.payment.PaymentViewModel }
        // PaymentApiHolder is registered through viewModel like the view models, so it gets the
        // same lifecycle owner scoping when injected as a view model.
        viewModel<app.payment.PaymentApiHolder> { params -> PaymentApiHolderFactory().create(this, params) as app.payment.PaymentApiHolder }
        viewModel<app.transactions.TransactionListViewModel> { params -> TransactionListViewModelFactory().create(this, params) as app.transactions.TransactionListViewModel }
    }
}
