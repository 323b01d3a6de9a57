/*
 * A log message that turns a tap event into text when build is called. Kind 0 gives a detailed
 * line: the event's numeric type is mapped to a gesture name, then joined with the handled flag,
 * the coordinates, the time in seconds, the target view's name and id, and the orientation. Any
 * other kind gives a short line holding only the raw type number.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import ec.TapEvent;

public final class GestureLogMessage implements LogMessage {
    /**
     * Selects the output format: 0 for the detailed event line, any other value for the short
     * form.
     */
    public final int kind;
    public final TapEvent event;

    public GestureLogMessage(TapEvent tapEvent, int i) {
        this.kind = i;
        this.event = tapEvent;
    }

    @Override // com.uxcam.screenaction.log.LogMessage
    public final String build() {
        String str;
        switch (this.kind) {
            case 0:
                TapEvent tapEvent = this.event;
                int typeCode = tapEvent.kind;
                switch (typeCode) {
                    case 0:
                        str = "SINGLE_TAP";
                        break;
                    case 1:
                        str = "DOUBLE_TAP";
                        break;
                    case 2:
                        str = "SWIPE_UP";
                        break;
                    case 3:
                        str = "SWIPE_DOWN";
                        break;
                    case 4:
                        str = "SWIPE_LEFT";
                        break;
                    case 5:
                        str = "SWIPE_RIGHT";
                        break;
                    case 6:
                        str = "LONG_PRESS";
                        break;
                    case 7:
                    case 8:
                    case 9:
                    default:
                        // Codes 7 to 9 and any unlisted code have no name, so the number itself is
                        // printed; for example, type 8 appears as "8".
                        str = String.valueOf(typeCode);
                        break;
                    case 10:
                        str = "ORIENTATION_CHANGE";
                        break;
                    case 11:
                        str = "TRAIL";
                        break;
                    case 12:
                        str = "SCROLL";
                        break;
                }
                // This line reads the target view's name and id, so an event with no view
                // state throws here.
                return "UXCam event " + str + " added RESPONSIVE " + tapEvent.handled + " x: " + tapEvent.x + " y: " + tapEvent.y + " time: " + tapEvent.timeSeconds + " screenAction name: " + tapEvent.viewState.viewName + " screenAction Id: " + tapEvent.viewState.id + " orientation: " + tapEvent.orientation;
            default:
                // The short form reads only the event's type, so it never touches the view state.
                return "normal gesture registered " + this.event.kind;
        }
    }
}
