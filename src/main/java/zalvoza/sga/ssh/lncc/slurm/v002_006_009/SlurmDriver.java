package zalvoza.sga.ssh.lncc.slurm.v002_006_009;

import zalvoza.sga.executor.JobData;
import zalvoza.sga.executor.JobInfo;
import zalvoza.sga.monitor.SGAInfo;
import zalvoza.sga.ssh.SGADriver;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sgaidl.ProcessState;

/**
 * Implementação do SGADriver para versão slurm 2.6.9
 */
public class SlurmDriver implements SGADriver {

	/**
	 * Chave usada para acessar a propriedade com valor da fila a ser usada nos
	 * comandos Slurm
	 *
	 */
	private static final String QUEUE_KEY = "sga_slurm_queue";

	/**
	 * Template parametrizável do comando usado para submeter comandos no Slurm
	 *
	 */
	private static final String SUBMIT_JOB = "sbatch {0} {1}";

	/**
	 * Template parametrizável do comando usado para consultar o status do job
	 * submetido no Slurm
	 *
	 */
	private static final String CHECK_JOB = "sacct -j {0} --format=NodeList,State";

	/**
	 * Template parametrizável do comando usado para matar o job submetido no
	 * Slurm
	 *
	 */
	private static final String KILL_JOB = "scancel {0}";

	/**
	 * Separador das colunas na saída do comando de consulta dos nós
	 */
	private static final String CHECK_ALL_NODES_SEPARATOR = "::";

	/*
	 * Template do comando usado para listar os nós: nó e CPUs (A/I/O/T),
	 * separados por CHECK_ALL_NODES_SEPARATOR
	 */
	private static final String CHECK_ALL_NODES = "sinfo -a -N {0} --format=%o" + CHECK_ALL_NODES_SEPARATOR + "%C";

	/**
	 * matches() requires the whole output to fit. "Submitted batch job 4242" gives "4242", but any
	 * character after the digits gives null.
	 */
	private static Pattern JOB_ID_PATTERN = Pattern.compile("[a-zA-Z\\s]*(\\d+)");

	/**
	 * Propriedades associadas a este driver específico
	 *
	 */
	private Properties properties;

	@Override
	public void init(Properties properties) {
		this.properties = properties;
	}

	@Override
	public String buildSubmitJobCommand(String script, Map<String, String> extraParam) {
		// {0} takes the optional partition option, and {1} takes the second whitespace token of
		// the script. The index needs at least two tokens.
		String extra = "";

		if (this.properties.containsKey(QUEUE_KEY))
			extra += " -p " + this.properties.get(QUEUE_KEY);

		// TODO Considerar parâmetros extras para passar ao Slurm.
		String[] data = script.split("\\s");
		return MessageFormat.format(SUBMIT_JOB, extra, data[1]);
	}

	@Override
	public JobData parseJobSubmissionOutput(String output) {
		// A resposta obtida é como a seguir
		// Submitted batch job <job id here>
		Matcher matcher = JOB_ID_PATTERN.matcher(output);
		if (matcher.matches()) {
			return new SlurmJobData(matcher.group(1));
		}

		return null;
	}

	@Override
	public String buildCheckJobCommand(JobData jobData) {
		SlurmJobData slurmJobData = (SlurmJobData) jobData;

		return MessageFormat.format(CHECK_JOB, slurmJobData.getJobId());
	}

	@Override
	public JobInfo parseCheckJobOutput(JobData jobData, String output) {
		JobInfo jobInfo = new JobInfo();

		// Por padrão o job é considerado FINISHED; os demais dados só são
		// preenchidos se a saída puder ser interpretada
		SlurmJobData slurmJobData = (SlurmJobData) jobData;

		// These defaults are put before parsing, so any failure below still reports the job as
		// FINISHED with its pid.
		jobInfo.jobParam.put("zalvoza_command_pid", slurmJobData.getJobId());
		jobInfo.jobParam.put("zalvoza_command_state", String.valueOf(ProcessState.FINISHED));

		// Any exception, for example output with fewer than three lines, is swallowed, and the
		// defaults remain.
		try {
			Scanner sc = new Scanner(output);
			// The first two lines are the sacct column titles and the dashed separator line. The
			// third line is the first job record.
			sc.nextLine();
			sc.nextLine();

			String jobAccounting = sc.nextLine();

			// Dados das ocorrências de execução
			String[] data = jobAccounting.split("\\s+");

			String nodelist = data[0].trim();
			jobInfo.jobParam.put(
					"zalvoza_command_exec_host", nodelist);
			String jobState = data[1].trim();
			ProcessState state = convertJobState(jobState);
			jobInfo.jobParam.put("zalvoza_command_state",
					String.valueOf(state));

			// Resource usage is not collected, and empty strings are put.
			jobInfo.jobParam.put("zalvoza_command_memory_ram_size_mb", "");
			jobInfo.jobParam.put("zalvoza_command_memory_swap_size_mb", "");
			jobInfo.jobParam.put("zalvoza_command_time_sec", "");
			jobInfo.jobParam.put("zalvoza_command_wall_time_sec", "");

			sc.close();
		} catch (Exception e) {}

		return jobInfo;
	}

	private static ProcessState convertJobState(String state) {
		// Only exact state names match. Any other text falls to WAITING.
		switch (state) {
		case "COMPLETED":
			return ProcessState.FINISHED;
		case "CANCELLED":
			return ProcessState.FINISHED;
		case "FAILED":
			return ProcessState.FINISHED;
		case "NODE_FAIL":
			return ProcessState.FINISHED;
		case "PREEMPTED":
			return ProcessState.FINISHED;
		case "TIMEOUT":
			return ProcessState.FINISHED;
		case "RUNNING":
			return ProcessState.RUNNING;
		case "RESIZING":
			return ProcessState.RUNNING;
		case "COMPLETING":
			return ProcessState.RUNNING;
		case "SUSPENDED":
			return ProcessState.SLEEPING;
		case "PENDING":
			return ProcessState.WAITING;
		case "CONFIGURING":
			return ProcessState.WAITING;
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

	@Override
	public String buildKillJobCommand(JobData jobData) {
		SlurmJobData slurmJobData = (SlurmJobData) jobData;

		return MessageFormat.format(KILL_JOB, slurmJobData.getJobId());
	}

	@Override
	public String buildCheckEnvironmentCommand() {
		String extra = "";

		if (this.properties.containsKey(QUEUE_KEY))
			extra += " -p " + this.properties.get(QUEUE_KEY);

		// {0} takes the optional partition option, or an empty string when none is set.
		return MessageFormat.format(CHECK_ALL_NODES, extra);
	}

	@Override
	public SGAInfo parseCheckEnvironmentOutput(String output) {
		SGAInfo sga = new SGAInfo(this.properties);

		Scanner sc = new Scanner(output);
		// Descarta o cabeçalho
		sc.nextLine();

		while (sc.hasNext()) {
			String nodeInfo = sc.nextLine();
			// For example, the line "node01::2/6/0/8" gives name node01, 2 allocated, 6 idle, 0
			// other and 8 total CPUs.
			String[] data = nodeInfo.split(CHECK_ALL_NODES_SEPARATOR);
			String nodeName = data[0].trim();

			String cpuInfo = data[1].trim();
			String[] cpuData = cpuInfo.split("/");
			int cpuAlloc = Integer.parseInt(cpuData[0].trim());
			// Os estados são:
			// 0 - Allocated
			// 1 - Idle
			// 2 - Other
			// 3 - Total
			// O valor Other não é considerado
			int cpuIdle = Integer.parseInt(cpuData[1].trim());
			// The value is parsed only so that a non-numeric field throws NumberFormatException.
			Integer.parseInt(cpuData[2].trim());
			int cpuTotal = Integer.parseInt(cpuData[3].trim());

			// A node with no allocated and no idle CPUs is reported as off.
			if (cpuAlloc == 0 && cpuIdle == 0) {
				// Nó desligado
				sga.addOffNode(nodeName, null, String.valueOf(cpuTotal), "0", "0", "0");
			} else {
				// Nó ligado
				sga.addNode(nodeName, null, String.valueOf(cpuTotal), "0", "0", "0", "0", "0", "0", "0", "0", String.valueOf(cpuAlloc));
			}
		}

		return sga;
	}

}
