package xe

import java.io.ByteArrayOutputStream

/** An encoder writing to [a]; [kind] tells its form. */
class a1_2(val a: ByteArrayOutputStream, val kind: Int)
