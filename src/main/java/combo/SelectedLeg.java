package combo;

public class SelectedLeg {
}
