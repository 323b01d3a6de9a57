/*
 * Resolve result wrapping a request available at once; toString prints it as Immediate.
 */
package app.session5

data class ImmediateResult(val result: BaseRequest) : ResolveResult() {

  override fun toString(): String = "Immediate(result=$result)"
}
