# The game's texts, written for this project, read by generate.py. SECTIONS[s][language][i] is
# text id s << 16 | i; languages 0 English, 1 French, 2 German, 3 Spanish, 4 Italian.
# Markup: '@' breaks the line, '&1' and '&2' insert values the game sets.

UI = [
    ['Pause', 'Continue', 'OK', 'Back', 'More', 'Yes', 'No', 'Menu', 'Loading&1', 'Please wait',
     'Done', 'Error', 'You gain &1 points.', 'Level up!', 'MAX', 'On', 'Off', 'Game saved.',
     'You found an item.', 'You found armour.', 'You found a weapon.', 'The Old Gate', 'The Inner Keep',
     'The East Hall', 'The West Hall', 'The Crypt', 'The Tower', 'Arena', 'Arena'],
    ['Pause', 'Continuer', 'OK', 'Retour', 'Suite', 'Oui', 'Non', 'Menu', 'Chargement&1', 'Patientez',
     'Fini', 'Erreur', 'Vous gagnez &1 points.', 'Niveau superieur !', 'MAX', 'Actif', 'Inactif',
     'Partie sauvee.', 'Vous trouvez un objet.', 'Vous trouvez une armure.', 'Vous trouvez une arme.',
     'La Vieille Porte', 'Le Donjon', 'La Salle Est', 'La Salle Ouest', 'La Crypte', 'La Tour', 'Arene',
     'Arene'],
    ['Pause', 'Weiter', 'OK', 'Zurueck', 'Mehr', 'Ja', 'Nein', 'Menue', 'Lade&1', 'Bitte warten',
     'Fertig', 'Fehler', 'Du erhaeltst &1 Punkte.', 'Stufe erhoeht!', 'MAX', 'An', 'Aus',
     'Spiel gespeichert.', 'Du findest ein Ding.', 'Du findest eine Ruestung.', 'Du findest eine Waffe.',
     'Das Alte Tor', 'Die Innere Burg', 'Die Osthalle', 'Die Westhalle', 'Die Gruft', 'Der Turm',
     'Arena', 'Arena'],
    ['Pausa', 'Seguir', 'OK', 'Volver', 'Mas', 'Si', 'No', 'Menu', 'Cargando&1', 'Espera', 'Hecho',
     'Error', 'Ganas &1 puntos.', 'Subes de nivel!', 'MAX', 'Si', 'No', 'Partida guardada.',
     'Hallas un objeto.', 'Hallas una armadura.', 'Hallas un arma.', 'La Puerta Vieja', 'El Torreon',
     'La Sala Este', 'La Sala Oeste', 'La Cripta', 'La Torre', 'Arena', 'Arena'],
    ['Pausa', 'Continua', 'OK', 'Indietro', 'Altro', 'Si', 'No', 'Menu', 'Carico&1', 'Attendi',
     'Fatto', 'Errore', 'Guadagni &1 punti.', 'Livello superiore!', 'MAX', 'Si', 'No',
     'Partita salvata.', 'Trovi un oggetto.', 'Trovi una armatura.', 'Trovi una arma.',
     'La Vecchia Porta', 'La Rocca', 'La Sala Est', 'La Sala Ovest', 'La Cripta', 'La Torre', 'Arena',
     'Arena'],
]

STORY = [
    ['Long ago the citadel fell to darkness. Its gates were sealed and its halls filled with '
     'monsters.@You are the last guard of the old order. Find your way through the gate and the keep, '
     'break the dark seal and bring light back to the towers.',
     'The seal breaks and the dark lifts from the citadel.@The halls are quiet again and the towers '
     'shine in the morning sun. Your watch is over.@Thank you for playing.'],
    ['Il y a longtemps, la citadelle tomba dans les tenebres. Ses portes furent scellees et ses salles '
     'envahies de monstres.@Vous etes le dernier garde de l\'ordre ancien. Franchissez la porte et le '
     'donjon, brisez le sceau noir et ramenez la lumiere.',
     'Le sceau se brise et les tenebres quittent la citadelle.@Les salles sont calmes et les tours '
     'brillent au soleil du matin. Votre garde est finie.@Merci d\'avoir joue.'],
    ['Vor langer Zeit fiel die Zitadelle in Dunkelheit. Ihre Tore wurden versiegelt und Monster fuellten '
     'ihre Hallen.@Du bist der letzte Waechter des alten Ordens. Geh durch das Tor und die Burg, brich '
     'das dunkle Siegel und bring das Licht zurueck.',
     'Das Siegel bricht und das Dunkel weicht aus der Zitadelle.@Die Hallen sind wieder still und die '
     'Tuerme leuchten in der Morgensonne. Deine Wache ist vorbei.@Danke fuers Spielen.'],
    ['Hace mucho la ciudadela cayo en la oscuridad. Sus puertas se sellaron y sus salas se llenaron de '
     'monstruos.@Eres el ultimo guardia de la vieja orden. Cruza la puerta y el torreon, rompe el sello '
     'oscuro y devuelve la luz a las torres.',
     'El sello se rompe y la oscuridad deja la ciudadela.@Las salas vuelven a la calma y las torres '
     'brillan al sol de la manana. Tu guardia ha terminado.@Gracias por jugar.'],
    ['Tanto tempo fa la cittadella cadde nel buio. Le porte furono sigillate e le sale si riempirono di '
     'mostri.@Sei l\'ultima guardia del vecchio ordine. Passa la porta e la rocca, spezza il sigillo '
     'oscuro e riporta la luce alle torri.',
     'Il sigillo si spezza e il buio lascia la cittadella.@Le sale tornano quiete e le torri brillano '
     'al sole del mattino. La tua guardia e finita.@Grazie per aver giocato.'],
]

MENUS = [
    ['Play', 'Options', 'About', 'Exit', 'Continue', 'New game', 'Arena', 'Help', 'Sound', 'Language',
     'Play with sound?', 'Exploring', 'Fighting', 'Exit the game?', '&1@Version &2',
     'Quit to the menu?', 'Start a new game? The saved game is lost.', 'Try this battle again?',
     'Save the game?'],
    ['Jouer', 'Options', 'A propos', 'Quitter', 'Continuer', 'Nouvelle partie', 'Arene', 'Aide', 'Son',
     'Langue', 'Jouer avec le son ?', 'Explorer', 'Combattre', 'Quitter le jeu ?', '&1@Version &2',
     'Revenir au menu ?', 'Nouvelle partie ? La partie sauvee sera perdue.', 'Refaire ce combat ?',
     'Sauver la partie ?'],
    ['Spielen', 'Optionen', 'Info', 'Ende', 'Weiter', 'Neues Spiel', 'Arena', 'Hilfe', 'Ton', 'Sprache',
     'Mit Ton spielen?', 'Erkunden', 'Kaempfen', 'Spiel beenden?', '&1@Version &2', 'Zum Menue?',
     'Neues Spiel? Der Spielstand geht verloren.', 'Diesen Kampf wiederholen?', 'Spiel speichern?'],
    ['Jugar', 'Opciones', 'Acerca', 'Salir', 'Seguir', 'Nueva partida', 'Arena', 'Ayuda', 'Sonido',
     'Idioma', 'Jugar con sonido?', 'Explorar', 'Luchar', 'Salir del juego?', '&1@Version &2',
     'Volver al menu?', 'Nueva partida? Se pierde la guardada.', 'Repetir esta batalla?',
     'Guardar la partida?'],
    ['Gioca', 'Opzioni', 'Info', 'Esci', 'Continua', 'Nuova partita', 'Arena', 'Aiuto', 'Suono',
     'Lingua', 'Giocare con suono?', 'Esplorare', 'Combattere', 'Uscire dal gioco?', '&1@Versione &2',
     'Tornare al menu?', 'Nuova partita? Quella salvata va persa.', 'Ripetere questa battaglia?',
     'Salvare la partita?'],
]

HELP = [
    ['Walk with the arrows. Stand by a thing and press the left key to use it: pick up items, press '
     'switches and open the way on.@Face a block and press the left key to grab it, then walk to push '
     'or pull it. Press again to let go.@The right key opens the menu: status, items, sound, save, quit '
     'and exit. Step on an exit and confirm to go to the next place.',
     'You found a potion. Open the menu with the right key and choose the bag: left drinks a red potion '
     'for health, right a blue one for magic.',
     'Monsters stand in six cells. Keys 1 to 3 strike the top row and 4 to 6 the bottom row. Strike a '
     'monster when its yellow bar is running.@Each hit fills the combo, a miss breaks it. Key 7 turns '
     'magic on and off while you have MP. With a full combo key 9 lets loose a special attack.'],
    ['Marchez avec les fleches. Devant un objet, la touche gauche l\'utilise : prendre un objet, '
     'presser un levier, ouvrir la voie.@Face a un bloc, la touche gauche le saisit, puis marchez pour '
     'le pousser ou le tirer. Encore une fois pour le lacher.@La touche droite ouvre le menu : etat, '
     'objets, son, sauver, quitter. Sur une sortie, confirmez pour passer au lieu suivant.',
     'Vous avez une potion. Ouvrez le menu avec la touche droite et choisissez le sac : gauche boit une '
     'potion rouge pour la vie, droite une bleue pour la magie.',
     'Les monstres occupent six cases. Les touches 1 a 3 frappent la rangee du haut, 4 a 6 celle du '
     'bas. Frappez quand la barre jaune avance.@Chaque coup remplit le combo, un echec le brise. La '
     'touche 7 active la magie tant qu\'il reste des PM. Combo plein : la touche 9 lance une attaque '
     'speciale.'],
    ['Geh mit den Pfeilen. Steh vor einem Ding und drueck die linke Taste: Dinge aufheben, Hebel '
     'ziehen, den Weg oeffnen.@Vor einem Block packt die linke Taste ihn, dann schiebst oder ziehst du '
     'ihn. Nochmal drucken laesst los.@Die rechte Taste oeffnet das Menue: Status, Sachen, Ton, '
     'Speichern, Beenden. Auf einem Ausgang bestaetigen fuehrt zum naechsten Ort.',
     'Du hast einen Trank. Oeffne das Menue mit der rechten Taste und waehle den Beutel: links trinkt '
     'einen roten Trank fuer Leben, rechts einen blauen fuer Magie.',
     'Monster stehen in sechs Feldern. Tasten 1 bis 3 treffen die obere Reihe, 4 bis 6 die untere. '
     'Schlag zu, wenn der gelbe Balken laeuft.@Jeder Treffer fuellt die Kette, ein Fehlschlag bricht '
     'sie. Taste 7 schaltet Magie, solange du MP hast. Volle Kette: Taste 9 loest einen Sonderangriff '
     'aus.'],
    ['Camina con las flechas. Junto a algo, la tecla izquierda lo usa: coger objetos, pulsar palancas '
     'y abrir el paso.@Frente a un bloque, la tecla izquierda lo agarra; camina para empujarlo o '
     'tirar. Otra vez para soltarlo.@La tecla derecha abre el menu: estado, objetos, sonido, guardar, '
     'salir. Sobre una salida, confirma para ir al lugar siguiente.',
     'Tienes una pocion. Abre el menu con la tecla derecha y elige la bolsa: izquierda bebe una pocion '
     'roja de vida, derecha una azul de magia.',
     'Los monstruos ocupan seis casillas. Las teclas 1 a 3 golpean la fila de arriba, 4 a 6 la de '
     'abajo. Golpea cuando corre la barra amarilla.@Cada golpe llena el combo, un fallo lo rompe. La '
     'tecla 7 activa la magia mientras tengas PM. Con el combo lleno la tecla 9 lanza un ataque '
     'especial.'],
    ['Cammina con le frecce. Davanti a una cosa il tasto sinistro la usa: prendere oggetti, tirare '
     'leve e aprire la via.@Davanti a un blocco il tasto sinistro lo afferra, poi cammina per spingerlo '
     'o tirarlo. Ancora per lasciarlo.@Il tasto destro apre il menu: stato, oggetti, suono, salva, '
     'esci. Su una uscita conferma per andare al posto dopo.',
     'Hai una pozione. Apri il menu con il tasto destro e scegli la borsa: sinistra beve una pozione '
     'rossa per la vita, destra una blu per la magia.',
     'I mostri stanno in sei caselle. I tasti da 1 a 3 colpiscono la fila in alto, da 4 a 6 quella in '
     'basso. Colpisci quando corre la barra gialla.@Ogni colpo riempie la combo, un errore la spezza. '
     'Il tasto 7 attiva la magia finche hai PM. Con la combo piena il tasto 9 scatena un attacco '
     'speciale.'],
]

ARENA = [
    ['Welcome to the arena. Fight round after round against the monsters you have met in the world. '
     'Each round adds its score to your total. Lose a round and the run is over. Rounds with monsters '
     'you have not met yet stay locked.',
     'Round &1', 'This round is locked. Meet its monsters in the world first.', 'You lost this round.',
     'No more rounds.', 'Round score &1@Total &2', 'Total &1@Best &2'],
    ['Bienvenue dans l\'arene. Combattez manche apres manche les monstres rencontres dans le monde. '
     'Chaque manche ajoute son score au total. Une manche perdue met fin a la partie. Les manches aux '
     'monstres inconnus restent fermees.',
     'Manche &1', 'Manche fermee. Rencontrez d\'abord ses monstres dans le monde.',
     'Manche perdue.', 'Plus de manches.', 'Score &1@Total &2', 'Total &1@Record &2'],
    ['Willkommen in der Arena. Kaempfe Runde um Runde gegen die Monster, die du in der Welt getroffen '
     'hast. Jede Runde zaehlt zur Summe. Verlierst du eine Runde, ist der Lauf vorbei. Runden mit '
     'unbekannten Monstern bleiben gesperrt.',
     'Runde &1', 'Runde gesperrt. Triff zuerst ihre Monster in der Welt.', 'Runde verloren.',
     'Keine Runden mehr.', 'Punkte &1@Summe &2', 'Summe &1@Rekord &2'],
    ['Bienvenido a la arena. Lucha ronda tras ronda contra los monstruos que viste en el mundo. Cada '
     'ronda suma su puntuacion al total. Si pierdes una ronda, se acaba. Las rondas con monstruos que '
     'no conoces siguen cerradas.',
     'Ronda &1', 'Ronda cerrada. Encuentra antes sus monstruos en el mundo.', 'Pierdes la ronda.',
     'No hay mas rondas.', 'Puntos &1@Total &2', 'Total &1@Record &2'],
    ['Benvenuto nell\'arena. Combatti turno dopo turno contro i mostri visti nel mondo. Ogni turno '
     'aggiunge i suoi punti al totale. Se perdi un turno la corsa finisce. I turni con mostri che non '
     'conosci restano chiusi.',
     'Turno &1', 'Turno chiuso. Incontra prima i suoi mostri nel mondo.', 'Turno perso.',
     'Nessun altro turno.', 'Punti &1@Totale &2', 'Totale &1@Record &2'],
]

DIALOG = [
    ['Guard: Welcome back. The way to the keep is shut. The red switch in this hall opens the door in '
     'the wall. A monster waits beyond it, so take the blade from the floor first. Good luck!',
     'Guard: This is the inner keep. Step on the old seal in the middle of the hall to break the '
     'darkness.'],
    ['Garde : Bon retour. Le chemin du donjon est ferme. Le levier rouge de cette salle ouvre la porte '
     'du mur. Un monstre attend derriere, prenez d\'abord la lame au sol. Bonne chance !',
     'Garde : Voici le donjon. Marchez sur le vieux sceau au milieu de la salle pour briser les '
     'tenebres.'],
    ['Wache: Willkommen. Der Weg zur Burg ist zu. Der rote Hebel in dieser Halle oeffnet die Tuer in '
     'der Mauer. Dahinter wartet ein Monster, nimm zuerst die Klinge vom Boden. Viel Glueck!',
     'Wache: Dies ist die innere Burg. Tritt auf das alte Siegel in der Mitte der Halle, um das Dunkel '
     'zu brechen.'],
    ['Guardia: Bienvenido. El camino al torreon esta cerrado. La palanca roja de esta sala abre la '
     'puerta del muro. Detras espera un monstruo, coge antes la espada del suelo. Suerte!',
     'Guardia: Este es el torreon. Pisa el viejo sello en el centro de la sala para romper la '
     'oscuridad.'],
    ['Guardia: Bentornato. La via per la rocca e chiusa. La leva rossa di questa sala apre la porta '
     'nel muro. Dietro aspetta un mostro, prendi prima la lama dal pavimento. Buona fortuna!',
     'Guardia: Questa e la rocca. Sali sul vecchio sigillo al centro della sala per spezzare il '
     'buio.'],
]

SPARE = [['-']] * 5

SECTIONS = [UI, STORY, MENUS, HELP, ARENA, DIALOG, SPARE, SPARE, SPARE, SPARE]

# Menu item lists: (section, index). 0 main, 1 play, 2 options, 3 sound, 4 help, then the one-line
# confirmations: 6 exit, 7 quit to menu, 9 new game, 10 retry, 11 save; 5 and 8 are not shown.
PALETTES = [[(2, 0), (2, 1), (2, 2), (2, 3)], [(2, 4), (2, 5), (2, 6)], [(2, 7), (2, 8), (2, 9)],
            [(2, 10)], [(2, 11), (2, 12)], [(2, 13)], [(2, 13)], [(2, 15)], [(2, 15)], [(2, 16)],
            [(2, 17)], [(2, 18)]]
