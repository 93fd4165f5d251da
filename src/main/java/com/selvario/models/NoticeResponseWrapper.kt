package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * A notices section of the home content (HomeContent.noticeWrapper).
 * No code here reads its fields, so it holds none; the JSON decoders skip unknown keys.
 */
@Serializable
class NoticeResponseWrapper
