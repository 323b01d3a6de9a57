package com.uxcam.screenshot.occlusion

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.uxcam.screenshot.capture.captureThroughSession
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOverlay
import com.uxcam.UXCam
import hg.OcclusionRuleMapper
import occlusion.OcclusionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tagging.ScreenTagger

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MaskingTest {

    @Test
    fun capturedFrameHasThePasswordFieldMaskedAndTheLabelUntouched() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val password = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setBackgroundColor(Color.WHITE)
        }
        val label = TextView(activity).apply { text = "hello"; setBackgroundColor(Color.GREEN) }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(password, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
            addView(label, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
        })

        val frame = captureThroughSession(activity)!!

        val at = IntArray(2).also { password.getLocationInWindow(it) }
        assertEquals(Color.RED, frame.getPixel(at[0] + 5, at[1] + 50))
        label.getLocationInWindow(at)
        assertEquals(Color.GREEN, frame.getPixel(at[0] + 5, at[1] + 50))
    }

    @Test
    fun aViewTheAppMarksIsMaskedAndScreenRulesOverlayOrBlurTheirScreenOnly() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val marked = TextView(activity).apply { text = "balance"; setBackgroundColor(Color.BLUE) }
        val label = TextView(activity).apply { text = "hello"; setBackgroundColor(Color.GREEN) }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(marked, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
            addView(label, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
        })
        OcclusionManager.getInstance().getCaptureController(activity.applicationContext)
        val tagger = ScreenTagger.instance!!
        UXCam.occludeSensitiveView(marked, true)
        shadowOf(Looper.getMainLooper()).idle()
        // As the session start submits a configured occlusion.
        tagger.registry.update(ViewRulesApplier(OcclusionRuleMapper.toRules(UXCamOverlay(Color.BLACK, listOf("Checkout")), RuleSource.CONFIG), tagger.registry))

        var frame = captureThroughSession(activity, "Profile")!!
        val at = IntArray(2).also { marked.getLocationInWindow(it) }
        assertEquals(Color.RED, frame.getPixel(at[0] + 5, at[1] + 50))
        label.getLocationInWindow(at)
        assertEquals(Color.GREEN, frame.getPixel(at[0] + 5, at[1] + 50))

        frame = captureThroughSession(activity, "Checkout")!!
        assertEquals(Color.BLACK, frame.getPixel(at[0] + 5, at[1] + 50))
        assertEquals(Color.BLACK, frame.getPixel(300, 460))

        // A blur rule blurs the frame: the label's edge runs into its neighbour.
        tagger.registry.update(ViewRulesApplier(OcclusionRuleMapper.toRules(UXCamBlur(10, listOf("Statement")), RuleSource.CONFIG), tagger.registry))
        frame = captureThroughSession(activity, "Statement")!!
        assertNotEquals(Color.GREEN, frame.getPixel(at[0] + 5, at[1] + 98))
        assertNotEquals(Color.BLACK, frame.getPixel(at[0] + 5, at[1] + 50))
    }

    @Test
    fun screenRuleCoversOnlyItsScreenAndOverlayBeatsBlur() {
        val tagger = ScreenTagger()
        val registry = tagger.registry
        val config = OcclusionRuleMapper.toRules(UXCamOverlay(Color.BLACK, listOf("Checkout")), RuleSource.CONFIG) +
            OcclusionRuleMapper.toRules(UXCamBlur(10, listOf("Home"), excludeMentionedScreens = true), RuleSource.CONFIG)
        registry.update(ViewRulesApplier(config, registry))

        val checkout = tagger.decisionAdapter.findOcclusion(" checkout ")
        assertTrue(checkout is UXCamOverlay && checkout.color == Color.BLACK)
        assertTrue(tagger.decisionAdapter.findOcclusion("Profile") is UXCamBlur)
        assertNull(tagger.decisionAdapter.findOcclusion("HOME"))

        // A text-field rule for one screen is resolved apart from the full-screen rules.
        registry.update(ManualRuleApplier(registry, ScreenRule(RuleSource.CONFIG, AllTextFieldsOcclusion.INSTANCE, ScreenName("Login"))))
        assertEquals(OcclusionType.OCCLUDE_ALL_TEXT_FIELDS, registry.resolveRules(ScreenName("login")).viewLevel?.type)
        assertNull(registry.resolveRules(ScreenName("home")).viewLevel)
    }
}
