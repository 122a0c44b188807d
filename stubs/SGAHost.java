/*
 * Stand-in for the SGA, the daemon that loads a batch system's driver and runs, over SSH on the
 * cluster's head node, the command lines that the driver builds. This one runs them on this
 * machine through "sh -c" and does no more than hand their output back to the driver.
 * Run: java -cp 'target/classes:target/dependency/*' stubs/SGAHost.java DRIVER_CLASS, then type
 * one command a line: submit FILE, check [ID], kill ID, nodes.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import zalvoza.sga.executor.JobData;
import zalvoza.sga.ssh.SGADriver;

/**
 * SGA de teste: carrega um {@link SGADriver} pelo nome da classe e executa os
 * comandos que ele monta
 */
public class SGAHost {

	/**
	 * Lê os comandos da entrada padrão e os executa com o driver
	 * 
	 * @param args
	 *            Nome da classe do driver
	 * @throws Exception
	 *             Se o driver não puder ser criado
	 */
	public static void main(String[] args) throws Exception {
		SGADriver driver = (SGADriver) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		driver.init(System.getProperties());
		Map<String, JobData> jobs = new LinkedHashMap<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] word = line.trim().split("\\s+");
			try {
				if (word.length > 1 && !word[0].equals("submit") && !jobs.containsKey(word[1])) {
					System.out.println("no job " + word[1]);
				} else if (word[0].equals("submit") && word.length > 1) {
					JobData job = driver.parseJobSubmissionOutput(run(driver.buildSubmitJobCommand("sh " + word[1], new HashMap<>())));
					if (job == null) {
						System.out.println("nothing submitted");
					} else {
						jobs.put(job.toString(), job);
						System.out.println("job " + job);
					}
				} else if (word[0].equals("check")) {
					JobData[] list = word.length > 1 ? new JobData[] { jobs.get(word[1]) } : jobs.values().toArray(new JobData[0]);
					String command = driver.buildCheckJobListCommand(list);
					if (command != null)
						driver.parseCheckJobListOutput(list, run(command)).forEach((job, info) -> System.out.println(job + " " + info.jobParam));
					else
						for (JobData job : list)
							System.out.println(job + " " + driver.parseCheckJobOutput(job, run(driver.buildCheckJobCommand(job))).jobParam);
				} else if (word[0].equals("kill") && word.length > 1) {
					run(driver.buildKillJobCommand(jobs.get(word[1])));
				} else if (word[0].equals("nodes")) {
					driver.parseCheckEnvironmentOutput(run(driver.buildCheckEnvironmentCommand())).getNodes().forEach(System.out::println);
				} else if (!word[0].isEmpty()) {
					System.out.println("commands: submit FILE, check [ID], kill ID, nodes");
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * Executa uma linha de comando por "sh -c"; a saída de erro vai para a do
	 * SGA
	 * 
	 * @param command
	 *            Linha de comando
	 * @return Saída padrão do comando, sem a quebra de linha final
	 * @throws Exception
	 *             Se o comando não puder ser executado
	 */
	private static String run(String command) throws Exception {
		Process process = new ProcessBuilder("sh", "-c", command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output.endsWith("\n") ? output.substring(0, output.length() - 1) : output;
	}
}
