package com.uxcam.screenshot.occlusion

import android.app.Activity
import android.graphics.Color
import android.text.InputType
import android.widget.EditText
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOverlay
import com.uxcam.screenshot.viewocclusion.ViewOcclusionUpdater
import com.uxcam.screenshot.viewocclusion.ViewRoot
import com.uxcam.screenshot.viewocclusion.ViewSource
import hg.OcclusionRuleMapper
import java.util.WeakHashMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tagging.ScreenTagger

@RunWith(RobolectricTestRunner::class)
class MaskingTest {

    @Test
    fun maskedViewsAreTheMarkedViewAndThePasswordFieldOnly() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val password = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val marked = TextView(activity).apply { text = "balance" }
        val label = TextView(activity).apply { text = "hello" }
        activity.setContentView(LinearLayout(activity).apply {
            addView(password); addView(marked); addView(label)
        })
        val tagger = ScreenTagger().also { ScreenTagger.instance = it }
        val root = activity.window.decorView.rootView
        // The app marks a view; the field scan registers the password field under its root.
        ViewOcclusionUpdater(tagger.tagMaps, marked, true).run()
        @Suppress("UNCHECKED_CAST")
        (tagger.tagMaps.d as WeakHashMap<View, WeakHashMap<View, Any>>).getOrPut(root) { WeakHashMap() }[password] = Any()

        val masked = tagger.tagMaps.e(ViewRoot(root))

        assertEquals(setOf(marked, password), masked.map { it.view }.toSet())
        assertEquals(ViewSource.MANUAL, masked.single { it.view === marked }.source)
        assertTrue(masked.single { it.view === marked }.blockGestures)
        assertEquals(ViewSource.AUTOMATIC, masked.single { it.view === password }.source)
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
