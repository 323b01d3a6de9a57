/*
 * Immutable value holding the number of pending sessions, videos and debug logs, with
 * field-by-field equality, a matching hash and a readable toString.
 */
package app.session5;

import text.TextFormat;

public final class PendingCounts {
   public final int sessions;
   public final int videos;
   public final int debugLogs;

   public PendingCounts(int sessions, int videos, int debugLogs) {
      this.sessions = sessions;
      this.videos = videos;
      this.debugLogs = debugLogs;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PendingCounts)) {
         return false;
      } else {
         PendingCounts counts = (PendingCounts)other;
         if (this.sessions != counts.sessions) {
            return false;
         } else {
            return this.videos != counts.videos ? false : this.debugLogs == counts.debugLogs;
         }
      }
   }

   public final int hashCode() {
      // The sessions hash times 31 is combined with videos through AppComponents.hashInt, and the
      // debugLogs hash is added to that result, so records with equal counts get equal hashes.
      int hash = Integer.hashCode(this.sessions) * 31;
      int combined = AppComponents.hashInt(this.videos, hash);
      return Integer.hashCode(this.debugLogs) + combined;
   }

   public final String toString() {
      StringBuilder builder = (new StringBuilder("PendingCounts(sessions=")).append(this.sessions).append(", videos=")
         .append(this.videos).append(", debugLogs=");
      // The output looks like PendingCounts(sessions=2, videos=1, debugLogs=0).
      return TextFormat.concat(builder, this.debugLogs, ')');
   }
}
