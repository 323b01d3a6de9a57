/*
 * Mutable pair of fragment data and a tag screen name, both null until assigned, printed by
 * toString.
 */
package app.session5;

public final class FragmentDataAssociate {
    public FragmentData fragmentData;
    public String tagScreenName;

    public final String toString() {
        return "UXCamFragmentDataAssociate{tagScreenName='" + this.tagScreenName + "', uxCamFragmentData=" + this.fragmentData + "}";
    }
}
