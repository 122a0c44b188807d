package zalvoza.sga.ssh.lncc.slurm.v002_006_009;

import zalvoza.sga.ssh.AbstractSSHJobData;

/**
 * Identificador de um processo usado em chamadas ao Slurm
 *
 */
public class SlurmJobData extends AbstractSSHJobData implements Comparable<SlurmJobData> {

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
	public SlurmJobData(String jobId) {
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
		if (object instanceof SlurmJobData) {
			// Equality is by job id. Null or other types give false, matching hashCode on the same
			// field.
			return (this.jobId.equals(((SlurmJobData) object).jobId));
		}
		return false;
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
	public int compareTo(SlurmJobData o) {
		// Ordering is lexicographic on the id string, so "10" sorts before "9".
		return this.jobId.compareTo(o.jobId);
	}
}
