package zalvoza.sga.ssh;

import zalvoza.sga.executor.JobData;

/**
 * Base dos identificadores de jobs submetidos por SSH pelos {@link SGADriver}
 */
public abstract class AbstractSSHJobData implements JobData {
}
