// Stand-in for the pdf_combiner Flutter plug-in's suspend block (obfuscated name b_2; plug-in not
// served here) that works on its object and a list of files. With no plug-in it finishes at once.
package com.victorcarreras.pdf_combiner.subclasses;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public class b_2 implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public b_2(d_2 owner, ArrayList files, Continuation<?> completion) {
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }
}
