package zalvoza.sga.executor;

/**
 * Identificador de um job submetido por um driver; usado como chave de
 * {@link java.util.Map}, por isso suas implementações definem equals e
 * hashCode
 */
public interface JobData {
}
