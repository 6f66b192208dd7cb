// Stand-in for cardslib's CardSection (it.gmariotti.cardslib): a section title shown before
// the card at firstPosition by a SectionedCardAdapter.
package it.gmariotti.cardslib.library.prototypes;

public class CardSection {
    protected int firstPosition;
    protected CharSequence title;

    public CardSection(int firstPosition, CharSequence title) {
        this.firstPosition = firstPosition;
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }
}
