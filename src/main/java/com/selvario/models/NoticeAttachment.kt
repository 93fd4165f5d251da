package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * One attachment of a notice (NoticeData.attachments).
 * No code here reads its fields, so it holds none; the JSON decoders skip unknown keys.
 */
@Serializable
class NoticeAttachment
