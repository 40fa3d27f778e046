// Host stand-in: whether a remote ticket's status is still to be synchronised.
package org.bravibex.tm.domain.tf.automationrequest;

public enum SynchronizableIssueStatus {
	TO_SYNCHRONIZE
}
