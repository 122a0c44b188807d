/*
 * Tests PBSDriver only through the SGADriver interface, building it the way the SGA does:
 * properties first, then init. Each test checks the command lines the driver builds and feeds
 * fixed qstat or pbsnodes XML output to the matching parse method, comparing the resulting
 * parameter maps and node maps with expected strings.
 */
package zalvoza.sga.ssh.lncc.pbs.v006_000_001;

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
 * Testes do {@link PBSDriver} como o SGA o usa
 */
public class PBSDriverTest {

	/**
	 * Cria o driver como o SGA, com as propriedades dadas aos pares
	 * 
	 * @param keyValues
	 *            Chaves e valores das propriedades
	 * @return Driver inicializado
	 */
	private static SGADriver driver(String... keyValues) {
		Properties properties = new Properties();
		// Arguments are read in key and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keyValues.length; i += 2)
			properties.setProperty(keyValues[i], keyValues[i + 1]);
		SGADriver driver = new PBSDriver();
		driver.init(properties);
		return driver;
	}

	/** Submissão com fila, recursos e comando de ambiente */
	@Test
	public void submit() {
		SGADriver driver = driver("sga_pbs_queue", "batch", "sga_pbs_resource_list", "nodes=1",
				"sga_pbs_environment_cmd", "module load torque");
		// The leading "sh " is dropped from the script, and the environment command is joined to
		// qsub with ";".
		assertEquals("module load torque;qsub  -q batch -l nodes=1 /tmp/job.sh",
				driver.buildSubmitJobCommand("sh /tmp/job.sh", new HashMap<>()));
		// Only the part before the first dot of "42.head" becomes the job id, so the result equals
		// new PBSJobData("42").
		assertEquals(new PBSJobData("42"), driver.parseJobSubmissionOutput("42.head"));
		assertNull(driver.parseJobSubmissionOutput(""));
	}

	/** Consulta de um job em execução */
	@Test
	public void checkRunningJob() {
		SGADriver driver = driver();
		JobData job = new PBSJobData("42");
		assertEquals("qstat -x 42 2>/dev/null", driver.buildCheckJobCommand(job));
		Map<String, String> param = driver.parseCheckJobOutput(job, "<Data><Job><Job_Id>42.head</Job_Id>"
				+ "<job_state>R</job_state><exec_host>node01/0</exec_host><resources_used><cput>01:02:03</cput>"
				+ "<mem>2048kb</mem><vmem>4096kb</vmem><walltime>00:00:10</walltime></resources_used></Job></Data>").jobParam;
		assertEquals("42", param.get("zalvoza_command_pid"));
		assertEquals("RUNNING", param.get("zalvoza_command_state"));
		assertEquals("node01/0", param.get("zalvoza_command_exec_host"));
		// 2048kb is expected as 2 MB, and vmem 4096kb as 4 MB of swap.
		assertEquals("2", param.get("zalvoza_command_memory_ram_size_mb"));
		assertEquals("4", param.get("zalvoza_command_memory_swap_size_mb"));
		// cput 01:02:03 is 3600 + 120 + 3 = 3723 seconds.
		assertEquals("3723", param.get("zalvoza_command_time_sec"));
		assertEquals("10", param.get("zalvoza_command_wall_time_sec"));
		// A suspended job is still alive
		assertEquals("SLEEPING", driver.parseCheckJobOutput(job, "<Data><Job><Job_Id>42.head</Job_Id>"
				+ "<job_state>S</job_state></Job></Data>").jobParam.get("zalvoza_command_state"));
	}

	/** Um job que o qstat não conhece mais terminou */
	@Test
	public void checkJobThatQstatNoLongerKnows() {
		// Empty qstat output still yields the pid, and the job counts as FINISHED.
		Map<String, String> param = driver().parseCheckJobOutput(new PBSJobData("42"), "").jobParam;
		assertEquals("42", param.get("zalvoza_command_pid"));
		assertEquals("FINISHED", param.get("zalvoza_command_state"));
	}

	/** Comando que mata o job */
	@Test
	public void kill() {
		assertEquals("qdel 42", driver().buildKillJobCommand(new PBSJobData("42")));
	}

	/** Nós da fila: com job em faixa de CPUs, com RAM esgotada e sem swap */
	@Test
	public void nodes() {
		SGADriver driver = driver("sga_pbs_queue", "batch");
		assertEquals("pbsnodes -x :batch", driver.buildCheckEnvironmentCommand());
		List<Map<String, String>> nodes = driver.parseCheckEnvironmentOutput("<Data>"
				+ "<Node><name>n1</name><status>ncpus=8,physmem=8000000kb,totmem=12000000kb,availmem=6000000kb,"
				+ "loadave=0.50,jobs=7.head</status><jobs>0-3/7.head</jobs></Node>"
				+ "<Node><name>n2</name><status>ncpus=4,physmem=8000mb,totmem=12000mb,availmem=3000mb,"
				+ "loadave=1.00,jobs=8.head</status><jobs>0/8.head</jobs></Node>"
				+ "<Node><name>n3</name><status>ncpus=2,physmem=4gb,totmem=4gb,availmem=1gb,loadave=0.00</status></Node>"
				+ "</Data>").getNodes();
		// For n1, swap is totmem minus physmem, 12000000kb - 8000000kb = 4000 MB. availmem 6000 MB
		// fills the swap first, leaving (6000 - 4000) / 8000 = 25% free RAM. The CPU range 0-3
		// counts as 4 jobs, and loadave fills all three load fields.
		assertEquals("{name=n1, platform=null, cpus=8, clock=0, ram_mb=8000, swap_mb=4000, free_ram_perc=25.0, "
				+ "free_swap_perc=100.0, load_1=0.50, load_5=0.50, load_15=0.50, jobs=4, off=false}", nodes.get(0).toString());
		// For n2, availmem 3000 MB is below the 4000 MB of swap, so free RAM is 0 and free swap is
		// 3000 / 4000 = 75%.
		assertEquals("0.0 75.0 1", nodes.get(1).get("free_ram_perc") + " " + nodes.get(1).get("free_swap_perc") + " "
				+ nodes.get(1).get("jobs"));
		// For n3, totmem equals physmem, so swap is 0 and free swap is reported as -1.0. A node
		// with no jobs element counts 0 jobs.
		assertEquals("0 25.0 -1.0 0", nodes.get(2).get("swap_mb") + " " + nodes.get(2).get("free_ram_perc") + " "
				+ nodes.get(2).get("free_swap_perc") + " " + nodes.get(2).get("jobs"));
	}
}
