package cymenia.infrastructure.path.dto;

/**
 * A piece of a path.
 */
public interface IEdge {
}
