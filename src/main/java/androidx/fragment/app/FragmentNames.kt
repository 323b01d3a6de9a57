package androidx.fragment.app

// The shrunk code names the fragment library's own classes by short names; they are these.
typealias i0_2 = Fragment
typealias i1_2 = FragmentManager
typealias v_2 = DialogFragment
