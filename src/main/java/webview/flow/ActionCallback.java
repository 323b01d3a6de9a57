/*
 * Runs one of four actions, chosen by the kind fixed at construction, and casts target and
 * argument to the types that kind needs. Kind 0 unlocks a Mutex, kind 1 starts a coroutine on the
 * IO dispatcher in the global scope, and kind 2 hands a JavaScript prompt result to the web chrome
 * client. Any other kind removes pending handler posts. Callers must pass objects that match the
 * kind, otherwise the casts throw ClassCastException. DispatchCallback calls invoke with its cause
 * in its default kind.
 */
package webview.flow;

import android.webkit.JsPromptResult;

import app.tasks.DispatchTask;

import functions.OneArgCallback;

import android.os.Handler;

import io.flutter.plugins.webviewflutter.ResultCompat;
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi;

import java.util.ArrayList;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.sync.Mutex;

import app.core.NoResult;

/**
 * Single-argument callback whose action is selected by {@link #kind}.
 */
public final class ActionCallback implements OneArgCallback {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * The owner is stored as target and the continuation as argument; the meaning of both depends
     * on kind.
     */
    public ActionCallback(Object owner, int i, Object continuation) {
        this.kind = i;
        this.target = owner;
        this.argument = continuation;
    }

    @Override
    public final Object invoke(Object cause) {
        // Every kind except 2 returns NoResult.INSTANCE. Kind 2 returns its own result.
        NoResult next = NoResult.INSTANCE;

        switch (this.kind) {
            case 0:
            {
                CancellableDelegate value = (CancellableDelegate) this.argument;
                value.getClass();

                // Passing null to unlock releases the mutex without checking which owner locked
                // it.
                Mutex owner = (Mutex) this.target;
                owner.unlock(null);
            }
            break;

            case 1:
            {
                com.victorcarreras.pdf_combiner.subclasses.d_2 owner =
                    (com.victorcarreras.pdf_combiner.subclasses.d_2) this.target;
                ArrayList continuation = (ArrayList) this.argument;

                // launch returns at once, so this callback does not wait for the coroutine built
                // from target and the argument list to finish.
                BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                    new com.victorcarreras.pdf_combiner.subclasses.b_2(owner, continuation, null));
            }
            break;

            case 2:
            {
                JsPromptResult jsPromptResult = (JsPromptResult) this.argument;
                WebChromeClientProxyApi.WebChromeClientImpl implementation =
                    (WebChromeClientProxyApi.WebChromeClientImpl) this.target;
                // In this kind the cause must be a ResultCompat, and its result is returned
                // directly, bypassing the shared return below.
                return WebChromeClientProxyApi.WebChromeClientImpl.j(implementation, jsPromptResult, (ResultCompat) cause);
            }

            // Any kind other than 0, 1 or 2 removes the task's pending posts from the handler.
            default:
            {
                Handler task = (Handler) this.target;
                DispatchTask dispatch = (DispatchTask) this.argument;
                task.removeCallbacks(dispatch);
            }
        }

        return next;
    }
}
