package zalvoza.sga.monitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Informações dos nós do cluster, obtidas na consulta ao sistema de filas
 */
public class SGAInfo {

	/**
	 * Nomes dos dados de um nó, na ordem dos parâmetros de
	 * {@link #addNode}
	 */
	private static final String[] NODE_KEYS = { "name", "platform", "cpus",
			"clock", "ram_mb", "swap_mb", "free_ram_perc", "free_swap_perc",
			"load_1", "load_5", "load_15", "jobs" };

	/**
	 * Nós na ordem em que foram adicionados
	 */
	private final List<Map<String, String>> nodes = new ArrayList<>();

	/**
	 * Construtor da classe
	 * 
	 * @param properties
	 *            Propriedades do driver que consultou os nós
	 */
	public SGAInfo(Properties properties) {
	}

	/**
	 * Adiciona um nó ligado
	 * 
	 * @param name
	 *            Nome do nó
	 * @param platform
	 *            Plataforma do nó
	 * @param cpus
	 *            Número de CPUs
	 * @param clock
	 *            Frequência das CPUs
	 * @param ramMb
	 *            Memória RAM em MB
	 * @param swapMb
	 *            Memória swap em MB
	 * @param freeRamPerc
	 *            Percentual de RAM livre
	 * @param freeSwapPerc
	 *            Percentual de swap livre
	 * @param load1
	 *            Carga média do último minuto
	 * @param load5
	 *            Carga média dos últimos 5 minutos
	 * @param load15
	 *            Carga média dos últimos 15 minutos
	 * @param jobs
	 *            Número de jobs em execução
	 */
	public void addNode(String name, String platform, String cpus, String clock,
			String ramMb, String swapMb, String freeRamPerc,
			String freeSwapPerc, String load1, String load5, String load15,
			String jobs) {
		add(false, name, platform, cpus, clock, ramMb, swapMb, freeRamPerc,
				freeSwapPerc, load1, load5, load15, jobs);
	}

	/**
	 * Adiciona um nó desligado
	 * 
	 * @param name
	 *            Nome do nó
	 * @param platform
	 *            Plataforma do nó
	 * @param cpus
	 *            Número de CPUs
	 * @param clock
	 *            Frequência das CPUs
	 * @param ramMb
	 *            Memória RAM em MB
	 * @param swapMb
	 *            Memória swap em MB
	 */
	public void addOffNode(String name, String platform, String cpus,
			String clock, String ramMb, String swapMb) {
		add(true, name, platform, cpus, clock, ramMb, swapMb);
	}

	/**
	 * Guarda um nó com os dados informados, nomeados por {@link #NODE_KEYS}
	 * 
	 * @param off
	 *            Se o nó está desligado
	 * @param values
	 *            Dados do nó
	 */
	private void add(boolean off, String... values) {
		// LinkedHashMap keeps the NODE_KEYS order with "off" last, so toString lists the data in
		// that order; the PBS test compares that whole string.
		Map<String, String> node = new LinkedHashMap<>();
		// Only as many keys as values are stored: an off node gives six values, so free_ram_perc
		// through jobs are absent and get returns null for them. More than twelve values throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i++)
			node.put(NODE_KEYS[i], values[i]);
		node.put("off", String.valueOf(off));
		this.nodes.add(node);
	}

	/**
	 * Retorna os nós adicionados
	 * 
	 * @return Dados de cada nó por nome, com "off" indicando se está
	 *         desligado
	 */
	public List<Map<String, String>> getNodes() {
		// This is the list itself, not a copy, so changes by the caller reach this object.
		return this.nodes;
	}
}
