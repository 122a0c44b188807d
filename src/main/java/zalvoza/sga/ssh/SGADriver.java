package zalvoza.sga.ssh;

import java.util.Map;
import java.util.Properties;

import zalvoza.sga.executor.JobData;
import zalvoza.sga.executor.JobInfo;
import zalvoza.sga.monitor.SGAInfo;

/**
 * Driver de um sistema de filas: monta as linhas de comando que o SGA executa
 * por SSH no nó de acesso do cluster e interpreta a saída delas
 */
public interface SGADriver {

	/**
	 * Inicializa o driver
	 * 
	 * @param properties
	 *            Propriedades do SGA
	 */
	void init(Properties properties);

	/**
	 * Monta o comando que submete um job
	 * 
	 * @param script
	 *            Comando do job, como "sh /caminho/do/script"
	 * @param extraParam
	 *            Parâmetros extras da submissão
	 * @return Linha de comando
	 */
	String buildSubmitJobCommand(String script, Map<String, String> extraParam);

	/**
	 * Interpreta a saída do comando de submissão
	 * 
	 * @param output
	 *            Saída do comando
	 * @return Identificador do job, ou null se nada foi submetido
	 */
	JobData parseJobSubmissionOutput(String output);

	/**
	 * Monta o comando que mata um job
	 * 
	 * @param jobData
	 *            Identificador do job
	 * @return Linha de comando
	 */
	String buildKillJobCommand(JobData jobData);

	/**
	 * Monta o comando que consulta um job
	 * 
	 * @param jobData
	 *            Identificador do job
	 * @return Linha de comando
	 */
	String buildCheckJobCommand(JobData jobData);

	/**
	 * Interpreta a saída do comando de consulta de um job
	 * 
	 * @param jobData
	 *            Identificador do job
	 * @param output
	 *            Saída do comando
	 * @return Informações do job
	 */
	JobInfo parseCheckJobOutput(JobData jobData, String output);

	/**
	 * Monta o comando que consulta vários jobs de uma vez
	 * 
	 * @param jobDataList
	 *            Identificadores dos jobs
	 * @return Linha de comando, ou null se o driver consulta os jobs um a um
	 *         por {@link #buildCheckJobCommand(JobData)}
	 */
	String buildCheckJobListCommand(JobData[] jobDataList);

	/**
	 * Interpreta a saída do comando de consulta de vários jobs
	 * 
	 * @param jobDataList
	 *            Identificadores dos jobs
	 * @param output
	 *            Saída do comando
	 * @return Informações de cada job
	 */
	Map<JobData, JobInfo> parseCheckJobListOutput(JobData[] jobDataList, String output);

	/**
	 * Monta o comando que consulta os nós do cluster
	 * 
	 * @return Linha de comando
	 */
	String buildCheckEnvironmentCommand();

	/**
	 * Interpreta a saída do comando de consulta dos nós
	 * 
	 * @param output
	 *            Saída do comando
	 * @return Informações dos nós
	 */
	SGAInfo parseCheckEnvironmentOutput(String output);
}
