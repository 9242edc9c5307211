package atws.shared.text;

public class Texts {
}
