package app.styling

/** The look of a toast; applied by the ToastController that creates it. */
interface ToastStyle
