package cymenia.infrastructure.object.dto;

/**
 * A point where timetabled trains stop or pass.
 */
public interface IOperationalPoint {
}
