package core.app.shared.ui.base

/** The chat a screen opens, if any. */
interface ChatTarget
