package atws.shared.row;

public class InstrumentCellView {
}
