package zalvoza.sga.executor;

import java.util.HashMap;
import java.util.Map;

/**
 * Informações de um job obtidas na consulta ao sistema de filas
 */
public class JobInfo {

	/**
	 * Parâmetros do job, por nome (por exemplo zalvoza_command_state)
	 */
	public Map<String, String> jobParam = new HashMap<>();
}
