package app.semantics

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** The kind of a Compose node, as the Android widget class it stands for, and its element type key. */
enum class AccessibilityNodeType(val javaClassName: String, val typeKey: Int) {
    RADIO_BUTTON("android.widget.RadioButton", 6),
    BUTTON("android.widget.Button", 1),
    EDIT_TEXT("android.widget.EditText", 2),
    IMAGE("android.widget.ImageView", 7),
    SWITCH("android.widget.Switch", 3),
    SEEK_BAR("android.widget.SeekBar", 4),
    TEXT("android.widget.TextView", 5),
    OTHER("android.view.View", 0);

    companion object {
        /** Role first, then editable text, range info, plain text; anything else is OTHER. */
        fun fromConfig(config: SemanticsConfiguration): AccessibilityNodeType = when {
            config.getOrNull(SemanticsProperties.Role) == Role.RadioButton -> RADIO_BUTTON
            config.getOrNull(SemanticsProperties.Role) == Role.Button -> BUTTON
            config.getOrNull(SemanticsProperties.Role) == Role.Switch -> SWITCH
            config.getOrNull(SemanticsProperties.Role) == Role.Image -> IMAGE
            config.getOrNull(SemanticsActions.SetText) != null -> EDIT_TEXT
            config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null -> SEEK_BAR
            config.getOrNull(SemanticsProperties.Text) != null -> TEXT
            else -> OTHER
        }
    }
}
