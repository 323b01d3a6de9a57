package xe

import java.io.ByteArrayOutputStream

/** A writer to [a]; [kind] tells its form. */
class n1_2(val a: ByteArrayOutputStream, val kind: Int)
