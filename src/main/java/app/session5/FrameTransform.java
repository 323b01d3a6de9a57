package app.session5;

/** Turns one picture into another of a different layout. */
public interface FrameTransform {
    void transform(com.google.android.material.textfield.k_2 inputFrame, com.google.android.material.textfield.k_2 outputFrame);
}
