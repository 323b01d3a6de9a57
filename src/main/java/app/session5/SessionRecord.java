/*
 * Mutable record of one session's upload: its id, creation time, attached files, status flags,
 * retry and byte counters, and optional metadata text read from a file.
 */
package app.session5;

import com.uxcam.screenaction.log.Verbose;

import app.ui.VideoFileLogMessage;

import java.io.File;

public final class SessionRecord {
   public final String sessionId;
   public long createdAt;
   public String uploadKey;
   public File sourceFile;
   public String metadata;
   public File videoFile;
   public File dataFile;
   public boolean complete = false;
   public boolean failed = false;
   public boolean paused = false;
   public boolean retryable = true;
   public boolean locked = false;
   public boolean finalized = false;
   public int retryCount = 0;
   public long bytesUploaded = 0L;
   public UploadStatus state;

   public SessionRecord(long createdAt, String sessionId) {
      // Each new record starts in WAITING_FOR_DATA, and every flag starts false except retryable.
      this.state = UploadStatus.WAITING_FOR_DATA;
      this.sessionId = sessionId;
      this.createdAt = createdAt;
   }

   public final boolean hasMetadata() {
      return this.metadata != null && !this.metadata.isEmpty();
   }

   public final void loadMetadata(File metadataFile) {
      this.sourceFile = metadataFile;
      // sourceFile is always replaced, even with null, but the text is read only while metadata is
      // still unset.
      if (metadataFile != null && this.metadata == null) {
         try {
            String content = util.FileUtils.readText(metadataFile);
            if (content != null && !content.isEmpty()) {
               this.metadata = content;
            }
         } catch (Exception e) {
            Verbose.debugE(new VideoFileLogMessage(metadataFile, 12), Verbose.LogTag.DEFAULT);
         }
      }

   }
}
