/*
 * Subscribes a named communicator to the occupancy and dispatching topics and handles the object
 * messages it receives. A received payload is examined only if it is a TopicMessage, and messages
 * on the two subscribed topics pass through without further action.
 */
package cymenia.dispatching;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import cymenia.activemq.TopicMessageCommunicator;
import cymenia.activemq.messages.dispatching.MessageTopics;
import cymenia.activemq.messages.dispatching.TopicMessage;

public class DispachingCommunicator extends TopicMessageCommunicator {

	/**
	 * Builds the topic list passed to the superclass, so each instance listens on exactly these
	 * two topics.
	 */
	public static DispachingCommunicator getInstance(String name) {
		ArrayList<String> topics = new ArrayList<String>();
		topics.add(MessageTopics.IKR_OCCUPANCY.toString());
		topics.add(MessageTopics.IKR_DISPATCHING.toString());
		return new DispachingCommunicator(name, topics);
	}

	private DispachingCommunicator(String name, List<String> topics) {
		super(name, topics);
	}


	/**
	 * handle received message
	 * @param objMessage ActiveMQ message
	 */
	protected void consumeObjectMessage(ObjectMessage objMessage) {
		try {
			Object obj = objMessage.getObject();
			if (obj instanceof TopicMessage) {
				TopicMessage objMsg  = (TopicMessage)obj;
				// Any topic other than the two subscribed ones prints a notice; payloads that are
				// not TopicMessage are skipped silently.
				switch (objMsg.getTopic()) {
				case IKR_OCCUPANCY:
				case IKR_DISPATCHING:
					break;
				default:
					System.out.println("Unknowen Message");
					break;
				}
			}
		} catch (JMSException e) {
			// A failure to read the payload is printed and the message is dropped.
			e.printStackTrace();
		}
	}

}
