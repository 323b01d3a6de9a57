// Stand-in for the pdf_combiner Flutter plug-in's object (obfuscated name d_2; plug-in not served
// here) whose work a callback launches as b_2. No members are called.
package com.victorcarreras.pdf_combiner.subclasses;

public class d_2 {
}
