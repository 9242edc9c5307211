package atws.shared.analytics;

/**
 * An intro of the shared account storage, known by its id only.
 */
public class IntroDefinition extends IntroDescriptor {
    IntroDefinition(String id) {
        super(id);
    }
}
