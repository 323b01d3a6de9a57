package app.session5

private object ScreenVideoControllerProvider : () -> ScreenVideoController{
    /**
     * Creates a new controller on every call; nothing is cached.
     */
    override fun invoke(): ScreenVideoController {
        return ScreenVideoController()
    }
}
