package app.semantics

import android.text.Editable
import android.text.TextWatcher
import ec.ViewState

/** Keeps a captured element's value equal to its field's text as it changes. */
class TextWatcherAdapter(private val state: ViewState, private val kind: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        state.value = s?.toString()
    }
}
