package listener;

import java.util.UUID;

/**
 * Told when a piece of background work (a WorkManager request) has done its job.
 */
public interface WorkListener {
    void onWorkSuccess(UUID id);
}
