/*
 * Checked exception that carries only a message, used for rejected job parameters.
 */
package ths.project.tag.job.exception;

/**
 * 任务参数无效
 */
public class InvalidArgumentsException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidArgumentsException(String message) {
		super(message);
	}
}
