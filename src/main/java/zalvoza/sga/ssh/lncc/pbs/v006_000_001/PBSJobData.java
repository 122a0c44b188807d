package zalvoza.sga.ssh.lncc.pbs.v006_000_001;

import zalvoza.sga.ssh.AbstractSSHJobData;

/**
 * Identificador de um processo usado em chamadas ao PBS
 *
 */
public class PBSJobData extends AbstractSSHJobData implements Comparable<PBSJobData> {

	/**
	 * Id do processo em execução.
	 *
	 */
	private String jobId;

	/**
	 * Construtor da classe
	 * 
	 * @param jobId
	 *            Id do processo em execução
	 */
	public PBSJobData(String jobId) {
		this.jobId = jobId;
	}

	/**
	 * Retorna o Id do processo em execução.
	 * 
	 * @return Id do processo em execução
	 */
	public String getJobId() {
		return this.jobId;
	}

	@Override
	public boolean equals(Object object) {
		// Equality is by job id string. The argument must be a PBSJobData for the cast to succeed.
		PBSJobData jobData = this.getClass().cast(object);
		return (getJobId().equals(jobData.getJobId()));
	}

	@Override
	public int hashCode() {
		return this.jobId.hashCode();
	}

	@Override
	public String toString() {
		return this.jobId;
	}

	@Override
	public int compareTo(PBSJobData o) {
		// Ordering is lexicographic on the id string, so "10" sorts before "9".
		return this.jobId.compareTo(o.jobId);
	}
}
