/*
 * A search page with a text field above one swappable body that implements SearchContent: history,
 * tags, names, nearby places or a result screen. Each show method sets mode and the field's label
 * and hint, creates its body on first use and calls attachContent, which brings the body's view to
 * the front and lays it out; submitQuery then passes the field text to the body. Static factories
 * build the tab sets: a cached three-tab search panel that reopens on the tab saved under "LSTI",
 * a cached nearby window, and a four-tab result panel. onDestroy disposes the history, tag, name
 * and nearby bodies.
 */
package app.search;

import util.Format;
import util.Point;

import event.SubmitListener;

import text.Messages;

import results.ResultScreen;

import ui.widget.ActionListener;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.PanelView;
import ui.widget.ViewContainer;

import ui.screen.ScreenHolder;

import game.engine.GameEngine;

import app.flight.ModalPanel;
import app.flight.TabBar;
import app.flight.SearchField;
import app.flight.ContentPage;

import app.map.LocationListener;

public class SearchWindow extends ContentPage implements LocationListener {
	/**
	 * Kept across calls and rebuilt only after it has been destroyed.
	 */
	static ModalPanel searchTabs;

	static SearchWindow sharedInstance;

	/**
	 * Values set here are 1 keyword history, 4 name, 5 nearby, 8 tags and 9 result tab, with 0
	 * before any is shown; each show method returns early when its mode is already set.
	 */
	int mode = 0;

	SearchField inputField = new SearchField(GameEngine.getString(743), "", 20, 8);

	SearchContent content = null;
	/**
	 * Bodies are kept after switching away, so coming back reuses them; only content is the
	 * current one.
	 */
	HistorySearchPage historyPage = null;
	TagSearchPage tagPage = null;
	NameSearchPage nameSearchPage = null;
	NearbySearchPage nearbyPage = null;

	/**
	 * The text last sent to content; submitQuery skips an unforced resend of the same text.
	 */
	String lastQuery = null;

	private SearchWindow(String title) {
		super(title, null);

		addChild(inputField);
		setLocationListener(this);
		inputField.setHistoryKey("SWH");
		// The search icon forces a query even when the text is unchanged, then takes focus from
		// the field.
		inputField.setActionIcon("/res/images/search.png", new Runnable() {
			@Override
			public void run() {
				submitQuery(true);
				inputField.clearFocus();
			}
		});
		inputField.setSubmitListener(new SubmitListener() {
			@Override
			public boolean onSubmit(int type, String value, Object ext) {
				submitQuery(true);
				return true;
			}
		});

		setScrollable(false);
	}

	public static ModalPanel createSearchTabs() {
		if (searchTabs == null || searchTabs.isDestroyed()) {
			searchTabs = new ModalPanel(GameEngine.getString(724));
			searchTabs.setTabListener(new TabBar.ChangeListener() {
				@Override
				public void onTabChanged(int newIndex, int oldIndex) {
					// The tab is saved only when it changed, so getLastIndex and the next build of
					// the tabs see it.
					if (GameEngine.getIntSetting("LSTI", 0) != newIndex) {
						GameEngine.setOption("LSTI", newIndex);
					}
				}
			});
			searchTabs.closable = false;
			searchTabs.closeOnSwipe = false;

			// Read before the tabs are added, so the saved tab is the one added as selected; for
			// example, 2 selects the name tab, and a value above 2 adds no tab as selected.
			int selectedIndex = GameEngine.getIntSetting("LSTI", 0);

			// Each tab gets its own SearchWindow, so each has its own field, mode and bodies.
			SearchWindow win = new SearchWindow("");
			win.showTags();
			searchTabs.addPanel(GameEngine.getString(724),
					win, selectedIndex==0);

			win = new SearchWindow("");
			win.showKeywordSearch();
			searchTabs.addPanel(GameEngine.getString(767),
					win, selectedIndex==1);

			win = new SearchWindow("");
			win.showNameSearch();
			searchTabs.addPanel(GameEngine.getString(54),
					win, selectedIndex==2);
		}

		return searchTabs;
	}

	/**
	 * The search tab last selected; every tab change is saved under "LSTI", so it is read there.
	 */
	public static int getLastIndex() {
		return GameEngine.getIntSetting("LSTI", 0);
	}

	public static SearchWindow getSharedInstance() {
		if (sharedInstance == null || sharedInstance.isDestroyed()) {
			sharedInstance = new SearchWindow("");
			sharedInstance.showNearby();
		}
		return sharedInstance;
	}

	public static ModalPanel createResultTabs(ResultScreen resultScreen) {
		ModalPanel modal = new ModalPanel(GameEngine.getString(91));

		SearchWindow win = new SearchWindow("");
		win.showResultTab(resultScreen, 0);
		// The four tabs share one ResultScreen and differ only in the index, 0 to 3, passed to it;
		// the second tab opens selected.
		modal.addPanel(GameEngine.getString(90),
				win, false);

		win = new SearchWindow("");
		win.showResultTab(resultScreen, 1);
		modal.addPanel(GameEngine.getString(91),
				win, true);

		win = new SearchWindow("");
		win.showResultTab(resultScreen, 2);
		modal.addPanel(GameEngine.getString(92),
				win, false);

		win = new SearchWindow("");
		win.showResultTab(resultScreen, 3);
		modal.addPanel(GameEngine.getString(519),
				win, false);

		return modal;
	}

	@Override
	public void onLocationChanged(String newLocation) {
		// Only the nearby body shows the location in the field's label.
		if (content == nearbyPage) {
			inputField.setLabel(newLocation + GameEngine.getString(743));
		}
	}

	@Override
	public void onDestroy() {
		// Each body is disposed and then nulled, so nothing later reaches a destroyed page.
		if (historyPage != null) {
			historyPage.dispose();
			historyPage = null;
		}
		if (tagPage != null) {
			tagPage.dispose();
			tagPage = null;
		}
		if (nameSearchPage != null) {
			nameSearchPage.dispose();
			nameSearchPage = null;
		}
		if (nearbyPage != null) {
			nearbyPage.dispose();
			nearbyPage = null;
		}
		GameEngine.getMap().removeLocationListener(this);
		super.onDestroy();
	}

	@Override
	public void onShow() {
		super.onShow();

		if (getActivePage() != this) {
			setTitle("");
		}
		setFocus(inputField);
	}

	@Override
	public void onSelected() {
		// The field is inset by 1 and narrowed by 6 in all, and the body fills the rest below it;
		// with a width of 240, both are 234 wide.
		int x1 = clientArea.x + 1;
		int w = clientArea.width - 5 - 1;
		inputField.setBounds(x1, clientArea.y, w, inputField.getPreferredHeight());
		int y1 = inputField.getPreferredHeight();
		if (content != null) {
			PanelView ctv = content.getView();
			if (ctv != null) {
				ctv.setBounds(x1, clientArea.y+y1, w, clientArea.height-y1);
			}
		}
	}

	void loadContent() {
		// Copies the body's dock mode and items into this page and moves the right dock from the
		// body to this page when there are items; content must be set first.
		PanelView ctv = content.getView();
		dockMode = ctv.dockMode;
		items.clear();
		items.addAll(ctv.items);
		ctv.setRightDock(false);
		setRightDock(items.size() > 0);
		
		ViewContainer parentView = getParentView();
		// A ModalPanel parent gets its tabs refreshed after the items change.
		if (parentView instanceof ModalPanel) {
			((ModalPanel)parentView).refreshTabs();
		}
	}

	void submitQuery(boolean force) {
		// Empty text is refused with a toast only in modes 3, 5 and 6; in every other mode an
		// empty query is sent.
		if (inputField.getText().equals("")) {
			if (mode == 3 || mode == 5 || mode == 6) {
				Format.showToast(GameEngine.getString(1569));
				return;
			}
		}

		String query = inputField.getText();
		// Forcing clears lastQuery, so the same text is sent again; the category passed is always
		// empty.
		if (force) {
			lastQuery = null;
		}
		if (!query.equals(lastQuery)) {
			content.search(query, "");
			lastQuery = query;
		}
	}

	void attachContent() {
		// Stores the current mode under "SMD" on every attach.
		GameEngine.setOption("SMD", mode);

		PanelView ctv = content.getView();
		// Earlier bodies stay children: a known view is only brought to the front, while a new one
		// forwards its actions to this page and has swiping turned off before it is added.
		if (children.contains(ctv)) {
			bringToFront(ctv); // update zorder
		} else {
			ctv.forwardActionsTo(this);
			ctv.swipeEnabled = false;
			addChild(ctv);
		}
		// Lays out the field and the new body again.
		onSelected();
	}

	public void showNameSearch() {
		if (mode == 4)
			return;

		mode = 4;
		inputField.setLabel(GameEngine.getString(54));
		inputField.setHint(GameEngine.getString(778));
		if (nameSearchPage == null) {
			nameSearchPage = new NameSearchPage();
		}
		content = nameSearchPage;
		attachContent();
	}

	public void showKeywordSearch() {
		if (mode == 1)
			return;

		inputField.setLabelListener(new ActionListener() {
			@Override
			public void onAction(Component source) {
				showHistoryMenu();
			}
		});
		mode = 1;
		inputField.setLabel(GameEngine.getString(1565));
		inputField.setHint(GameEngine.getString(772));
		if (historyPage == null) {
			historyPage = new HistorySearchPage();
		}
		// Every switch back resets the history to its recent entries.
		historyPage.showRecent();
		content = historyPage;
		attachContent();

		// A page searched before is queried again with the current text; a fresh page waits for
		// refresh to run its first query.
		if (historyPage.searched)
			submitQuery(true);
	}

	public void showResultTab(ResultScreen resultScreen, int index) {
		if (mode == 9)
			return;

		mode = 9;
		inputField.setLabel(GameEngine.getString(27));
		inputField.setHint(GameEngine.getString(384));
		if (content == null) {
			content = new ScreenHolder("", resultScreen, index);
		}
		attachContent();
		// The query is forced, and mode 9 is not one that refuses empty text, so a result tab
		// searches at once even with an empty field.
		submitQuery(true);
	}

	public void showNearby() {
		if (mode == 5)
			return;

		setTitle(GameEngine.getString(673));
		mode = 5;
		inputField.setLabel(GameEngine.getString(675));
		inputField.setHint(GameEngine.getString(780));
		// Tapping the label opens the menu that switches between local and region search.
		inputField.setLabelListener(new ActionListener() {
			@Override
			public void onAction(Component source) {
				showSourceMenu();
			}
		});
		if (nearbyPage == null) {
			nearbyPage = new NearbySearchPage();
		}
		content = nearbyPage;
		attachContent();
	}

	public void showTags() {
		if (mode == 8)
			return;

		mode = 8;
		inputField.setLabel(GameEngine.getString(776));
		inputField.setHint(GameEngine.getString(777));
		inputField.setLabelListener(new ActionListener() {
			@Override
			public void onAction(Component source) {
				showNearbyMenu();
			}
		});
		if (tagPage == null) {
			tagPage = new TagSearchPage();
		}
		content = tagPage;
		attachContent();
		// The tag body searches at once with the current text and no category.
		content.search(inputField.getText(), null);
	}

	void showHistoryMenu() {
		// Each option relabels the field, switches the history filter and forces a query with the
		// current text.
		ListPanel list = new ListPanel();
		Button3 btn = list.getMenu();
		btn.addMenuItem(-1, GameEngine.getString(783),
				new ActionListener() {
					@Override
					public void onAction(Component source) {
						inputField.setLabel(GameEngine.getString(1565));
						historyPage.showRecent();
						submitQuery(true);
					}
				});
		btn.addMenuItem(-1, GameEngine.getString(784),
				new ActionListener() {
					@Override
					public void onAction(Component source) {
						inputField.setLabel(GameEngine.getString(773));
						historyPage.showNearby();
						submitQuery(true);
					}
				});
		btn.addMenuItem(-1, GameEngine.getString(785),
				new ActionListener() {
					@Override
					public void onAction(Component source) {
						inputField.setLabel(GameEngine.getString(1568));
						historyPage.showAll();
						submitQuery(true);
					}
				});
		list.setStyle(1);
		// The popup opens just under the field, indented by one line spacing.
		list.setPosition(new Point(inputField.frame.x+GameEngine.lineSpacing,
				inputField.frame.y+inputField.frame.height));
		list.setAnchor(0);
		list.show(this);
	}

	@Override
	public void refresh() {
		// History and name bodies run their first query here if none has run yet, before
		// loadContent copies the body's items.
		switch (mode) {
		case 1:
			if (!historyPage.searched)
				submitQuery(true);

			break;
		case 4:
			if (!nameSearchPage.searched)
				submitQuery(true);

			break;
		}

		loadContent();
		super.refresh();
	}

	void showSourceMenu() {
		// Switches the nearby body between its two modes; setNearbyMode then reruns the last
		// query.
		ListPanel list = new ListPanel();
		Button3 btn = list.getMenu();
		btn.addMenuItem(-1, GameEngine.getString(787),
				new ActionListener() {
					@Override
					public void onAction(Component source) {
						inputField.setLabel(GameEngine.getString(675));
						nearbyPage.setNearbyMode(false);
					}
				});
		btn.addMenuItem(-1, GameEngine.getString(790),
				new ActionListener() {
					@Override
					public void onAction(Component source) {
						inputField.setLabel(GameEngine.getString(674));
						nearbyPage.setNearbyMode(true);
					}
				});

		list.setStyle(1);
		list.setPosition(new Point(inputField.frame.x+GameEngine.lineSpacing,
				inputField.frame.y+inputField.frame.height));
		list.setAnchor(0);
		list.show(this);
	}

	void showNearbyMenu() {
		// Swaps between the tag body and the nearby body in area or region mode. The body switched
		// away from is disposed, and only the region choice registers for location changes, so
		// onLocationChanged updates the label only in that case.
		ListPanel list = new ListPanel();
		Button3 btn = list.getMenu();
		btn.addMenuItem(-1, GameEngine.getString(776),
				new ActionListener() {
					@Override
					public void onAction(Component source) {
						inputField.setLabel(GameEngine.getString(776));
						inputField.setHint(GameEngine.getString(777));
						GameEngine.getMap().removeLocationListener(SearchWindow.this);
						if (nearbyPage != null) {
							nearbyPage.dispose();
							nearbyPage = null;
						}
						if (tagPage == null) {
							tagPage = new TagSearchPage();
						}
						if (!(content instanceof TagSearchPage)) {
							content = tagPage;
							attachContent();
						}
					}
				});
		btn.addMenuItem(-1, GameEngine.getString(787),
				new ActionListener() {
					@Override
					public void onAction(Component source) {
						inputField.setLabel(GameEngine.getString(768));
						inputField.setHint(GameEngine.getString(780));
						GameEngine.getMap().removeLocationListener(SearchWindow.this);
						if (tagPage != null) {
							tagPage.dispose();
							tagPage = null;
						}
						if (nearbyPage == null) {
							nearbyPage = new NearbySearchPage();
						}
						// An existing nearby body only changes mode, which reruns its last query;
						// otherwise the nearby body becomes the content, takes its mode and is
						// then attached.
						if (content instanceof NearbySearchPage) {
							nearbyPage.setNearbyMode(false);
						} else {
							content = nearbyPage;
							nearbyPage.setNearbyMode(false);
							attachContent();
						}
					}
				});
		btn.addMenuItem(-1, Messages.format(31, GameEngine.getMap().getRegionName()),
				new ActionListener() {
					@Override
					public void onAction(Component source) {
						inputField.setLabel(GameEngine.getMap().getRegionName());
						inputField.setHint(GameEngine.getString(780));
						GameEngine.getMap().addLocationListener(SearchWindow.this);
						if (tagPage != null) {
							tagPage.dispose();
							tagPage = null;
						}
						if (nearbyPage == null) {
							nearbyPage = new NearbySearchPage();
						}
						if (content instanceof NearbySearchPage) {
							nearbyPage.setNearbyMode(true);
						} else {
							content = nearbyPage;
							nearbyPage.setNearbyMode(true);
							attachContent();
						}
					}
				});

		list.setStyle(1);
		list.setPosition(new Point(inputField.frame.x+GameEngine.lineSpacing,
				inputField.frame.y+inputField.frame.height));
		list.setAnchor(0);
		list.show(this);
	}
}
