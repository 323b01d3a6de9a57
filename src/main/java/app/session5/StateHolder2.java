/*
 * Declares a holder for a current FramePacket that can be set, read, awaited through awaitState
 * with an hd.f_2 argument, and reset.
 */
package app.session5;

public interface StateHolder2 {
    void setCurrent(FramePacket frame);

    FramePacket getState();

    Object awaitState(hd.f_2 continuation);

    void reset();
}
