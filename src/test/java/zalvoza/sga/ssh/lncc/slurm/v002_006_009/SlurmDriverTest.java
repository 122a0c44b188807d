package zalvoza.sga.ssh.lncc.slurm.v002_006_009;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import zalvoza.sga.executor.JobData;
import zalvoza.sga.ssh.SGADriver;

/**
 * Testes do {@link SlurmDriver} como o SGA o usa
 */
public class SlurmDriverTest {

	/**
	 * Cria o driver como o SGA
	 * 
	 * @param queue
	 *            Partição, ou null para nenhuma
	 * @return Driver inicializado
	 */
	private static SGADriver driver(String queue) {
		Properties properties = new Properties();
		// A null partition leaves sga_slurm_queue unset.
		if (queue != null)
			properties.setProperty("sga_slurm_queue", queue);
		SGADriver driver = new SlurmDriver();
		driver.init(properties);
		return driver;
	}

	/** Submissão com partição, e uma saída que não é de submissão */
	@Test
	public void submit() {
		SGADriver driver = driver("debug");
		// The "sh " prefix is dropped from the script, and the two spaces before -p are part of
		// the expected text.
		assertEquals("sbatch  -p debug /tmp/job.sh", driver.buildSubmitJobCommand("sh /tmp/job.sh", new HashMap<>()));
		assertEquals(new SlurmJobData("4242"), driver.parseJobSubmissionOutput("Submitted batch job 4242"));
		// Any output other than "Submitted batch job N" gives null.
		assertNull(driver.parseJobSubmissionOutput("sbatch: error: Unable to open file /tmp/job.sh"));
	}

	/** Consulta de um job em execução, e de um que o sacct não lista */
	@Test
	public void check() {
		SGADriver driver = driver(null);
		JobData job = new SlurmJobData("42");
		assertEquals("sacct -j 42 --format=NodeList,State", driver.buildCheckJobCommand(job));
		// sacct prints a title line and a dash line with fixed-width, space-padded columns.
		String titles = "NodeList        State     \n--------------- ----------";
		Map<String, String> param = driver.parseCheckJobOutput(job, titles + "\nnode01          RUNNING   ").jobParam;
		assertEquals("42 RUNNING node01", param.get("zalvoza_command_pid") + " " + param.get("zalvoza_command_state")
				+ " " + param.get("zalvoza_command_exec_host"));
		// With only the titles and no job row, the job is reported FINISHED.
		assertEquals("FINISHED", driver.parseCheckJobOutput(job, titles).jobParam.get("zalvoza_command_state"));
	}

	/** Comando que mata o job */
	@Test
	public void kill() {
		assertEquals("scancel 42", driver(null).buildKillJobCommand(new SlurmJobData("42")));
	}

	/** Nós da partição: um ligado e um sem CPUs alocadas nem livres */
	@Test
	public void nodes() {
		SGADriver driver = driver("debug");
		assertEquals("sinfo -a -N  -p debug --format=%o::%C", driver.buildCheckEnvironmentCommand());
		List<Map<String, String>> nodes = driver
				.parseCheckEnvironmentOutput("NODE_ADDR::CPUS(A/I/O/T)\nnode01::2/6/0/8\nnode02::0/0/8/8").getNodes();
		// cpus is the total (8), and jobs is the allocated count (2).
		assertEquals("node01 8 2 false", nodes.get(0).get("name") + " " + nodes.get(0).get("cpus") + " "
				+ nodes.get(0).get("jobs") + " " + nodes.get(0).get("off"));
		// node02 has no allocated or idle CPUs, so it is added as off.
		assertEquals("node02 8 true", nodes.get(1).get("name") + " " + nodes.get(1).get("cpus") + " "
				+ nodes.get(1).get("off"));
	}
}
