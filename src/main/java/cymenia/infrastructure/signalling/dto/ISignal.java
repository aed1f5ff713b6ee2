package cymenia.infrastructure.signalling.dto;

/**
 * A signal.
 */
public interface ISignal {
}
