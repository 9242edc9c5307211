/*
 * Builds a gR message whose body is written by an anonymous subclass that appends the contract
 * spec string, text option and component, in that order.
 */
package app.prompt;

import messages.Message2;
import messages.fields.MessageFields;

public class TextMessageFactory extends Message2 {

	
	public TextMessageFactory() {
		super("gR");
	}

	
	public static Message2 create(final ContractSpec spec, final int textOption, final int component) {
		
		// The spec's string is read when the body is written, not when create runs.
		TextMessageFactory message = new TextMessageFactory() {
			
			@Override 
			public void appendBody(StringBuffer sb) {
				MessageFields.CONTRACT_SPEC.append(sb, spec.getSpecString());
				MessageFields.TEXT_OPTION.append(sb, textOption);
				MessageFields.COMPONENT.append(sb, component);
			}};
			
		message.addIdentifier();
		
		return message;
	}
}
