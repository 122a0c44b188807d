package zalvoza.sga.ssh.lncc.pbs.v006_000_001;

import zalvoza.sga.executor.JobData;
import zalvoza.sga.executor.JobInfo;
import zalvoza.sga.monitor.SGAInfo;
import zalvoza.sga.ssh.SGADriver;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import sgaidl.ProcessState;

/**
 * Implementação do SGADriver para versão pbs_6,0,0,1
 */
public class PBSDriver implements SGADriver {

	/**
	 * Chave usada para acessar a propriedade com valor da fila a ser usada nos
	 * comandos PBS
	 *
	 */
	private static final String QUEUE_KEY = "sga_pbs_queue";

	/**
	 * Chave usada para acessar a propriedade com valor do recurso a ser usado
	 * nos comandos PBS
	 *
	 */
	private static final String RESOURCE_LIST = "sga_pbs_resource_list";

	/**
	 * Chave usada para acessar a propriedade usada para configurar o ambiente
	 * do SO para execução dos comandos
	 *
	 */
	private static final String ENVIRONMENT_CMD = "sga_pbs_environment_cmd";

	/**
	 * Template parametrizável do comando usado para submeter comandos no PBS
	 *
	 */
	private static final String SUBMIT_JOB = "qsub {0} {1}";

	/**
	 * Template parametrizável do comando usado para consultar o status do job
	 * submetido no PBS
	 *
	 */
	private static final String CHECK_JOB = "qstat -x {0} 2>/dev/null";

	/**
	 * Template parametrizável do comando usado para matar o job submetido no
	 * PBS
	 *
	 */
	private static final String KILL_JOB = "qdel {0}";

	/**
	 * Comando usado para consultar o ambiente PBS (todos os nós) em formato XML
	 *
	 */
	private static final String CHECK_ALL_NODES_XML = "pbsnodes -x";

	/**
	 * Propriedades associadas a este driver específico
	 *
	 */
	private Properties properties;

	@Override
	public void init(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Retorna a configuração do ambiente por meio da chave
	 * {@link #ENVIRONMENT_CMD}.
	 * 
	 * @return Configuração de ambiente ou string vazia se não houver
	 *         configuração
	 */
	private String configureEnvironment() {
		// The value becomes part of a MessageFormat pattern, so apostrophes and braces in it are
		// read as MessageFormat syntax. The ";" makes it run before the PBS command on the same
		// shell line.
		if (this.properties.containsKey(ENVIRONMENT_CMD))
			return this.properties.getProperty(ENVIRONMENT_CMD) + ";";
		else
			return "";
	}

	@Override
	public String buildSubmitJobCommand(String script,
			Map<String, String> extraParam) {
		// In the pattern, {0} takes the extra qsub options and {1} takes the script path.
		String cmd = configureEnvironment() + SUBMIT_JOB;

		String extra = "";

		// Each option carries its own leading space, so any combination of queue and resource list
		// can be appended.
		if (this.properties.containsKey(QUEUE_KEY)) {
			extra += " -q " + this.properties.get(QUEUE_KEY);
		}

		if (this.properties.containsKey(RESOURCE_LIST)) {
			extra += " -l " + this.properties.get(RESOURCE_LIST);
		}

		// The script is split on whitespace, and only the second token is submitted. For example,
		// "sh /tmp/job.sh" submits "/tmp/job.sh". With fewer than two tokens, the index throws
		// ArrayIndexOutOfBoundsException.
		String[] splitedScript = script.split("\\s");

		return MessageFormat.format(cmd, extra, splitedScript[1]);
	}

	@Override
	public JobData parseJobSubmissionOutput(String output) {
		// Null or empty output yields no job data.
		if ((output == null) || output.isEmpty())
			return null;

		// Everything from the first dot on is dropped. For example, "1234.server" becomes "1234".
		// The id stored here is then used in the qdel and qstat commands.
		if (output.contains("."))
			output = output.substring(0, output.indexOf("."));

		return new PBSJobData(output);
	}

	@Override
	public String buildKillJobCommand(JobData jobData) {
		String cmd = configureEnvironment() + KILL_JOB;

		// The argument must be a PBSJobData, or the cast throws ClassCastException.
		PBSJobData data = (PBSJobData) jobData;
		return MessageFormat.format(cmd, data.getJobId());
	}

	/*
	 * Utiliza-se a opção -x do qstat para obter o resultado no formato XML.
	 */
	@Override
	public String buildCheckJobCommand(JobData jobData) {
		String cmd = configureEnvironment() + CHECK_JOB;
		PBSJobData data = (PBSJobData) jobData;
		return MessageFormat.format(cmd, data.getJobId());
	}

	@Override
	public JobInfo parseCheckJobOutput(JobData jobData, String output) {

		JobInfo jobInfo = new JobInfo();

		// Caso não seja retornada uma mensagem, o status do job é FINISHED e
		// nada mais a ser feito
		if ((output == null) || output.isEmpty()) {
			// Because qstat stderr goes to /dev/null, a job that qstat no longer knows gives empty
			// output and is reported as FINISHED. When jobData is null, no pid is put.
			if (jobData != null)
				jobInfo.jobParam.put(
						"zalvoza_command_pid",
						((PBSJobData) jobData).getJobId());

			jobInfo.jobParam.put("zalvoza_command_state",
					String.valueOf(ProcessState.FINISHED));
		} else {

			Document doc = Jsoup.parse(output, "", Parser.xmlParser());

			// Dados do Id do Job
			Elements jobIdElements = doc.select("data").select("job")
					.select("Job_Id");
			// Caso não sejam retornadas mensagesns da interface PBS, o job já
			// finalizou, portanto não há mensagens, e os paráemtros já estão
			// com seus valores padrões
			if (jobIdElements.size() == 1) {
				String jobId = jobIdElements.get(0).text();
				// The id is cut at the first dot, as in parseJobSubmissionOutput, so it matches
				// the stored id.
				if (jobId.contains("."))
					jobId = jobId.substring(0, jobId.indexOf("."));
				jobInfo.jobParam.put(
						"zalvoza_command_pid", jobId);
			}

			// Dados do nó onde o job está sendo executado
			Elements execHostElements = doc.select("data").select("job")
					.select("exec_host");
			// Caso não sejam retornadas mensagesns da interface PBS, o job já
			// finalizou, portanto não há mensagens, e os paráemtros já estão
			// com seus valores padrões
			if (execHostElements.size() == 1) {
				String execHost = execHostElements.get(0).text();
				jobInfo.jobParam.put(
						"zalvoza_command_exec_host", execHost);
			}

			// Dados do estado do Job
			Elements jobStateElements = doc.select("data").select("job")
					.select("job_state");
			// Caso não sejam retornadas mensagesns da interface PBS, o job já
			// finalizou, portanto não há mensagens, e os paráemtros já estão
			// com seus valores padrões
			if (jobStateElements.size() == 1) {
				String jobState = jobStateElements.get(0).text();
				// Codes not listed in convertJobState are reported as WAITING.
				ProcessState state = convertJobState(jobState);
				jobInfo.jobParam.put("zalvoza_command_state",
						String.valueOf(state));
			}

			// Dados sobre a utilização de recursos
			long ram = -1;
			long swap = -1;
			long ctime = -1;
			long walltime = -1;
			Elements resourcesElements = doc.select("data").select("job")
					.select("resources_used");
			// Caso não sejam retornadas mensagens da interface PBS, o job já
			// finalizou, portanto não não será retornada a utilização de
			// recursos
			if (resourcesElements.size() == 1) {
				Element e = resourcesElements.get(0);
				Elements memElements = e.select("mem");
				if (memElements.size() == 1) {
					// For example, "2048kb" gives 2 MB, because getInfoInMb divides by 1000.
					ram = getInfoInMb(memElements.text());
				}
				Elements vmemElements = e.select("vmem");
				if (vmemElements.size() == 1) {
					swap = getInfoInMb(vmemElements.text());
				}
				Elements cputElements = e.select("cput");
				if (cputElements.size() == 1) {
					// For example, "01:02:03" gives 3723 seconds.
					ctime = getInfoInSec(cputElements.text());
				}
				Elements walltimeElements = e.select("walltime");
				if (walltimeElements.size() == 1) {
					walltime = getInfoInSec(walltimeElements.text());
				}
			}
			jobInfo.jobParam.put(
					"zalvoza_command_memory_ram_size_mb",
					Long.toString(ram));
			jobInfo.jobParam.put(
					"zalvoza_command_memory_swap_size_mb",
					Long.toString(swap));
			jobInfo.jobParam.put(
					"zalvoza_command_time_sec",
					Long.toString(ctime));
			jobInfo.jobParam.put(
					"zalvoza_command_wall_time_sec",
					Long.toString(walltime));
		}

		return jobInfo;
	}

	/**
	 * Converte o estado vindo do PBS para uma enumeração do ZalvoZa
	 * 
	 * @param state
	 *            Nome do estado do job no PBS
	 * @return Estado do job equivalente
	 */
	private static ProcessState convertJobState(String state) {
		// C and E count as FINISHED, T counts as RUNNING, H, W and S (suspended) as SLEEPING. Q
		// and any unknown code count as WAITING.
		switch (state) {
		case "C":
			return ProcessState.FINISHED;
		case "E":
			return ProcessState.FINISHED;
		case "H":
			return ProcessState.SLEEPING;
		case "Q":
			return ProcessState.WAITING;
		case "R":
			return ProcessState.RUNNING;
		case "T":
			return ProcessState.RUNNING;
		case "W":
			return ProcessState.SLEEPING;
		case "S":
			return ProcessState.SLEEPING;
		default:
			return ProcessState.WAITING;
		}
	}

	@Override
	public String buildCheckJobListCommand(JobData[] jobDataList) {
		return null;
	}

	@Override
	public Map<JobData, JobInfo> parseCheckJobListOutput(JobData[] jobDataList,
			String output) {
		return null;
	}

	/*
	 * Quando há uma fila configurada, a consulta do pbsnodes é restrita aos
	 * nós dessa fila por meio do argumento ':fila'.
	 */
	@Override
	public String buildCheckEnvironmentCommand() {
		String cmd = configureEnvironment() + CHECK_ALL_NODES_XML;
		// The ":queue" argument restricts pbsnodes to the nodes of that queue.
		if (this.properties.containsKey(QUEUE_KEY)) {
			cmd += " :" + this.properties.get(QUEUE_KEY);
		}

		return cmd;
	}

	@Override
	public SGAInfo parseCheckEnvironmentOutput(String output) {

		SGAInfo sga = new SGAInfo(this.properties);

		Document doc = Jsoup.parse(output, "", Parser.xmlParser());

		Elements nodeElements = doc.select("data").select("node");

		// Caso hajam mais de um node cada um deverá estar dentro de uma tag
		// node
		for (int i = 0; i < nodeElements.size(); i++) {
			Element e = nodeElements.get(i);

			// Atributos de um nó identificados pela tag name
			String name = null;
			// Identificado como o ncpus na tag status
			String ncpus = null;
			// Identificados como o physmem na tag status
			long ramMem = -1;
			// Identificados como o totmem - physmem na tag status
			long swapMem = -1;
			// Calculado a partir do campo availmem da tag status
			long availableRam = -1;
			// Identificados como totmem - physmem e totalmente disponível se
			// availmem >= (totmem - physmem)
			long availableSwap = -1;
			// Variável calculada com base ramMem e availableRam
			double freeRamPerc = -1;
			// Variável calculada com base swapMem e availableSwap
			double freeSwapPerc = -1;
			// Variável resultante do campo loadave da tag status
			String loadave = null;
			// Variável deduzida a partir da tag job. Indica o número de jobs
			// sendo rodados
			int njobs = 0;

			Elements nameElements = e.select("name");
			if (nameElements.size() == 1) {
				name = nameElements.get(0).text();
			}

			Elements statusElements = e.select("status");
			if (statusElements.size() == 1) {
				Map<String, String> map = new HashMap<>();
				String text = statusElements.get(0).text();
				// The status text is a comma-separated list of key=value pairs, and the first
				// occurrence of a key wins. A value ends at the next comma.
				Pattern NODES_ATTRIBUTES_PATTERN = Pattern.compile("([^,=]+)=([^,]+)");
				Matcher attrsMatcher = NODES_ATTRIBUTES_PATTERN.matcher(text);
				while (attrsMatcher.find()) {
					if (!map.containsKey(attrsMatcher.group(1))) {
						map.put(attrsMatcher.group(1), attrsMatcher.group(2));
					}
				}

				ncpus = map.get("ncpus");

				// Cálculo das métricas da memória
				ramMem = getInfoInMb(map.get("physmem"));
				long totmemMb = getInfoInMb(map.get("totmem"));
				// Swap is totmem minus physmem. For example, 12000mb - 8000mb gives 4000 MB.
				swapMem = totmemMb - ramMem;

				long availmemMb = getInfoInMb(map.get("availmem"));
				// availmem is counted against swap first, so RAM is free only beyond the swap
				// size. With swap 4000, availmem 6000 gives RAM 2000 and swap 4000, while availmem
				// 3000 gives RAM 0 and swap 3000.
				availableRam = (availmemMb >= swapMem) ? (availmemMb - swapMem)
						: 0;
				availableSwap = availmemMb - availableRam;

				// This is long division, truncated before widening to double, so 2000*100/8000
				// gives 25.0. ramMem must be non-zero, or ArithmeticException is thrown.
				freeRamPerc = (availableRam * 100 / ramMem);
				// Without swap, freeSwapPerc stays -1.
				if (swapMem > 0)
					freeSwapPerc = (availableSwap * 100 / swapMem);

				loadave = map.get("loadave");

				// Job ids are the pieces of the "jobs" value delimited by commas and "(".
				Pattern JOB_IDS_PATTERN = Pattern.compile("([^,(]+)");
				if (map.containsKey("jobs")) {
					Matcher jobsMatcher = JOB_IDS_PATTERN.matcher(map
							.get("jobs"));
					while (jobsMatcher.find()) {
						Elements jobs = e.select("jobs");
						if (!jobs.isEmpty()) {
							String jobId = jobsMatcher.group(1);
							Pattern JOB_THREADS_PATTERN = Pattern
									.compile("(\\d+)[-|](\\d+)/" + jobId);
							if (jobs.size() == 1) {
								Matcher jobThreadsMatcher = JOB_THREADS_PATTERN
										.matcher(jobs.get(0).text());
								if (jobThreadsMatcher.find()) {
									int startThread = Integer
											.parseInt(jobThreadsMatcher.group(1));
									int endThread = Integer
											.parseInt(jobThreadsMatcher.group(2));
									// A "start-end/id" or "start|end/id" match adds the range
									// width to njobs. For example, "0-3/1234" adds 4. Otherwise
									// each id adds one.
									njobs += (endThread - startThread + 1);
								} else {
									njobs++;
								}
							}
						} else {
							njobs++;
						}
					}
				}
			}
			// The same loadave string fills all three load-average fields. name and loadave are
			// null when their tags are missing.
			sga.addNode(name, null, ncpus, "0", Long.toString(ramMem),
					Long.toString(swapMem), Double.toString(freeRamPerc),
					Double.toString(freeSwapPerc), loadave, loadave, loadave,
					String.valueOf(njobs));
		}

		return sga;
	}

	/**
	 * Retorna o total de uma informação que esteja e bytes na unidade de
	 * referência em MB
	 * 
	 * @param info
	 *            Informação em bytes contém a seguinte estrutura
	 *            NUMERO+REFERENCIA, em que NUMERO é o número total de bytes que
	 *            tem a informação, e REFERENCIA é qual é a referência usada
	 * @return Retorna esta informação em MB. Se a referência não pôde ser
	 *         identificada, 0 será retornado
	 */
	private long getInfoInMb(String info) {
		// Factors are decimal (1000, not 1024) and units must be lowercase, and an unknown unit
		// gives 0. For example, "8000000kb" gives 8000. Input without digits followed by a unit
		// makes group() throw IllegalStateException.
		Pattern BYTE_INFO_PATTERN = Pattern.compile("(\\d+)(\\S+)");
		Matcher matcher = BYTE_INFO_PATTERN.matcher(info);
		matcher.find();
		long value = Long.parseLong(matcher.group(1));
		String measure = matcher.group(2);

		switch (measure) {
		case "b":
			value /= 1000000;
			break;
		case "kb":
			value /= 1000;
			break;
		case "mb":
			break;
		case "gb":
			value *= 1000;
			break;
		case "tb":
			value *= 1000000;
			break;
		default:
			value = 0;
		}

		return value;
	}

	/**
	 * Retorna em segundos uma informação de tempo
	 * 
	 * @param info
	 *            Informação de tempo com a seguinte estrutura
	 *            HORA:MINUTO:SEGUNDO
	 * @return Retorna em SEGUNDO a informação de tempo
	 */
	private long getInfoInSec(String info) {
		// The input must contain H:M:S, or group() throws IllegalStateException. Hours may exceed
		// 24. For example, "30:00:10" gives 108010.
		Pattern TIME_INFO_PATTERN = Pattern.compile("(\\d+):(\\d+):(\\d+)");
		Matcher matcher = TIME_INFO_PATTERN.matcher(info);
		matcher.find();
		return Long.parseLong(matcher.group(1)) * 3600
				+ Long.parseLong(matcher.group(2)) * 60
				+ Long.parseLong(matcher.group(3));
	}

}
