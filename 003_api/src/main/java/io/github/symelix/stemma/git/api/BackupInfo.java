package io.github.symelix.stemma.git.api;

import java.time.Instant;

/**
 * A safety ref protecting work that an operation may discard.
 *
 * @param ref      full ref name of the backup
 * @param commitId the protected commit
 * @param headId   where the branch pointed when the backup was taken
 * @param created  when the backup was taken
 * @param message  the backup's message, for display
 */
public record BackupInfo(String ref, String commitId, String headId,
                         Instant created, String message) {

}
