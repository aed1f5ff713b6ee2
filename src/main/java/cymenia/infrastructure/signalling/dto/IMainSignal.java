package cymenia.infrastructure.signalling.dto;

/**
 * A main signal: routes start and end at main signals.
 */
public interface IMainSignal extends ISignal {
}
