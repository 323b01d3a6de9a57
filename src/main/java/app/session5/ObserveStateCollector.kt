package app.session5

class ObserveStateCollector(
  private val owner: LifecycleHolder
) {

  /**
   * Forwards every emitted state to the owner, in emission order.
   */
  suspend fun run() {
    // Collecting a StateFlow never completes
    owner.controller.state.collect { owner.onStateChanged(it) }
  }
}
