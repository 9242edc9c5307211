package combo;

public class ComboModel {
}
