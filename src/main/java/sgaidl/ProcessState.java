package sgaidl;

/**
 * Estados de um processo (job) informados ao SGA
 */
public enum ProcessState {
	/** Processo terminado */
	FINISHED,
	/** Processo em execução */
	RUNNING,
	/** Processo suspenso */
	SLEEPING,
	/** Processo aguardando execução */
	WAITING
}
