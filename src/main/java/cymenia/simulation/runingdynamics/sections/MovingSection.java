package cymenia.simulation.runingdynamics.sections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.units.Duration;
import cymenia.units.Energy;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class MovingSection {
	private TrainDefinition trainDef;
	private List<LinkEdge> edges;

	public static MovingSection getInstance(List<LinkEdge> edges, TrainDefinition trainDef) {
		return new MovingSection(edges, trainDef);
	}

	private MovingSection(List<LinkEdge> edges, TrainDefinition trainDef) {
		this.edges = edges;
		this.trainDef = trainDef;
	}

	public Length getLength() {
		double meter = 0;
		for (LinkEdge edge : edges) {
			meter += edge.getLength().getMeter();
		}
		return Length.fromMeter(meter);
	}

	/**
	 * This returns the same list given to getInstance, not a copy.
	 */
	public final List<LinkEdge> getEdges() {
		return edges;
	}

	public List<CharacteristicSection> buildCharacteristicsSectionsWithMinRunningTime(Velocity vInitial,
			Velocity vEstimatedTarget) {
		List<CharacteristicSection> characteristicSections = createCharacteristicsSections(edges);
		if (characteristicSections.size() == 0) {
			return characteristicSections;
		}
		// set the entry velocities and exit velocities for all characteristic sections
		characteristicSections.get(0).setEntryVelocity(vInitial);
		// The backward pass must run first. The forward pass reads every section's exit velocity
		// and only ever lowers speeds.
		backwardsSettingVelocity(characteristicSections, vEstimatedTarget);
		forwardsSettingVelocity(characteristicSections, vInitial);

		// build the behavior sections for all characteristic sections with the
		// characteristic section's max velocity
		for (CharacteristicSection characteristicSection : characteristicSections) {
			// A null reserve means no coasting is attempted, which gives the minimum running time.
			buildBehaviorSections(characteristicSection, characteristicSection.getMaxVelocity(), null);
		}
		return characteristicSections;
	}

	// build characteristic sections with same max velocity
	private List<CharacteristicSection> createCharacteristicsSections(List<LinkEdge> edges) {
		List<CharacteristicSection> characteristicSections = new ArrayList<>();
		double trainMaxMpS = trainDef.getMaxVelocity().getMeterPerSecond();
		// The initial -1 never matches a real limit, so the first nonzero-length edge always opens
		// a group.
		double currentMaxMpS = -1;
		List<LinkEdge> currentEdges = null;

		for (LinkEdge edge : edges) {
			if (edge.getLength().getMeter() == 0)
				continue;
			double mPs = Math.min(trainMaxMpS, edge.getLink().getGeometry().getMaxVelocity().getMeterPerSecond());
			// Consecutive edges whose capped limits differ by at most 1e-6 m/s share one section.
			// Non-adjacent edges with the same limit stay separate, and zero-length edges are
			// dropped. An empty list or all-zero lengths give no sections.
			if (Math.abs(mPs - currentMaxMpS) > 0.000001) {
				if (currentEdges != null) {
					CharacteristicSection cs = new CharacteristicSection(currentEdges,
							Velocity.fromMeterPerSecond(currentMaxMpS));
					characteristicSections.add(cs);
				}
				currentEdges = new ArrayList<>();
				currentEdges.add(edge);
				currentMaxMpS = mPs;
			} else {
				currentEdges.add(edge);
			}
		}
		if (currentEdges != null) {
			CharacteristicSection cs = new CharacteristicSection(currentEdges,
					Velocity.fromMeterPerSecond(currentMaxMpS));
			characteristicSections.add(cs);
		}
		return characteristicSections;
	}

	// set the exit velocity and entry velocity for all characteristic sections
	private void backwardsSettingVelocity(List<CharacteristicSection> characteristicSections, Velocity vEstimatedTarget) {
		// loop backwards to set exit velocity and entry velocity for all sections
		boolean isBrakingSection;
		for (int i = characteristicSections.size() - 1; i >= 0; i--) {
			isBrakingSection = false;
			Velocity vMax = characteristicSections.get(i).getMaxVelocity();
			if (i == characteristicSections.size() - 1) {
				// the first backwards section is always braking section
				isBrakingSection = true;
			} else if (vMax.getKilometerPerHour() > characteristicSections.get(i + 1).getMaxVelocity()
					.getKilometerPerHour()) {
				// if current max velocity is greater than exit velocity, a braking section
				// started.
				isBrakingSection = true;
			}
			// A non-null exit was set by the step for the following section and takes precedence
			// over the defaults below.
			Velocity vExit = characteristicSections.get(i).getExitVelocity();
			if (!isBrakingSection) {
				// assign exit velocity to be same as max velocity for non-braking sections
				if (vExit == null) {
					vExit = Velocity.copy(vMax);
				}
			} else {
				if (vExit == null) {
					// for a braking section, assign exit velocity to be target velocity
					vExit = i == characteristicSections.size() - 1 ? Velocity.copy(vEstimatedTarget)
							: Velocity.copy(characteristicSections.get(i + 1).getMaxVelocity());
				}
				List<DiscretePoint> brakingPoints = CharacteristicSectionCalculator.calculateBrakingCurve(vMax, vExit,
						trainDef);
				// if the braking distance is less than the current characteristic section's
				// length, set entry velocity for the current section
				Length brakingDistance = DiscretePoint.getTotalLength(brakingPoints);
				if (brakingDistance.getMeter() <= characteristicSections.get(i).getLength().getMeter()) {
					// The entry of the first section is never overwritten, so it keeps vInitial.
					if (i > 0) {
						characteristicSections.get(i).setEntryVelocity(Velocity.copy(vMax));
					}
				} else {
					// if not, need to find out the maximum allowed entry velocity for the
					// current section
					Velocity vEntry = CharacteristicSectionCalculator.calculateMaxAllowedStartVelocity(vExit,
							characteristicSections.get(i).getLength(), trainDef);
					if (i > 0) {
						characteristicSections.get(i).setEntryVelocity(vEntry);
						// if found entry velocity is greater than the max velocity of the previous
						// section, adjust entry velocity to to the max velocity of the previous
						// section
						if (vEntry.getKilometerPerHour() > characteristicSections.get(i - 1).getMaxVelocity()
								.getKilometerPerHour()) {
							vEntry = Velocity.copy(characteristicSections.get(i - 1).getMaxVelocity());
							characteristicSections.get(i).setEntryVelocity(vEntry);
						}
						// set exit velocity for the previous of current section
						characteristicSections.get(i - 1).setExitVelocity(Velocity.copy(vEntry));
					}
				}
			}
			characteristicSections.get(i).setExitVelocity(vExit);
		} // loop
	}

	// set the entry velocity and exit velocity for all characteristic sections
	private Velocity forwardsSettingVelocity(List<CharacteristicSection> characteristicSections, Velocity vInitial) {
		for (int i = 0; i < characteristicSections.size(); i++) {
			Velocity vEntry = i == 0 ? vInitial : characteristicSections.get(i).getEntryVelocity();
			Velocity vExit = characteristicSections.get(i).getExitVelocity();
			// test if current velocity achievable based on acceleration
			if (vExit.getMeterPerSecond() > vEntry.getMeterPerSecond()) {
				List<DiscretePoint> accelerationPoints = CharacteristicSectionCalculator
						.calculateAccelerationCurve(vEntry, vExit, trainDef);
				// The acceleration curve can top out below vExit. The reachable end velocity over
				// the section length is then used instead.
				if (!accelerationPoints.get(accelerationPoints.size() - 1).getVelocity().equals(vExit)) {
					vExit = CharacteristicSectionCalculator.calculateEndVelocity(vEntry,
							characteristicSections.get(i).getLength(), trainDef, false);
					characteristicSections.get(i).setExitVelocity(vExit);
				} else {
					if (DiscretePoint.getTotalLength(accelerationPoints)
							.getMeter() > characteristicSections.get(i).getLength().getMeter()) {
						vExit = CharacteristicSectionCalculator.calculateEndVelocity(vEntry,
								characteristicSections.get(i).getLength(), trainDef, false);
						characteristicSections.get(i).setExitVelocity(vExit);
					}
				}
			}
			// test if current velocity achievable based on braking
			if (vExit.getMeterPerSecond() < vEntry.getMeterPerSecond()) {
				List<DiscretePoint> brakingPoints = CharacteristicSectionCalculator.calculateBrakingCurve(vEntry, vExit,
						trainDef);

				if (DiscretePoint.getTotalLength(brakingPoints)
						.getMeter() > characteristicSections.get(i).getLength().getMeter()) {
					vExit = CharacteristicSectionCalculator.calculateEndVelocity(vEntry,
							characteristicSections.get(i).getLength(), trainDef, true);
					characteristicSections.get(i).setExitVelocity(vExit);
				}
			}
			// The next section's entry becomes the lower of its current entry and this exit.
			if (i < characteristicSections.size() - 1) {
				if (characteristicSections.get(i + 1).getEntryVelocity() != null) {
					if (characteristicSections.get(i + 1).getEntryVelocity().getKilometerPerHour() > vExit
							.getKilometerPerHour()) {
						characteristicSections.get(i + 1).setEntryVelocity(Velocity.copy(vExit));
					}
				} else {
					characteristicSections.get(i + 1).setEntryVelocity(Velocity.copy(vExit));
				}
			}
		} // loop
		// This requires a non-empty list. The only caller returns before calling it when there are
		// no sections.
		return characteristicSections.get(characteristicSections.size() - 1).getExitVelocity();
	}

	// the input duration reserve is the reserve time to be used for this moving
	// section
	public List<CharacteristicSection> buildCharacteristicsSectionsWithReserve(Velocity vInitial,
			Velocity vEstimatedTarget, Duration reserve) {
		double currentReserveInMS = reserve.getTotalMilliSecond();
		List<CharacteristicSection> characteristicSections = buildCharacteristicsSectionsWithMinRunningTime(vInitial,
				vEstimatedTarget);
		// Use part of the reserve to increase average speed
		while (true) {
			// The loop stops when less than TOLERANCE of reserve is left or when an iteration
			// spends less than TOLERANCE. An empty section list produces no savings and exits here
			// before combineSections, which needs at least one section.
			if (currentReserveInMS < TOLERANCE.getTotalMilliSecond()) {
				break;
			}
			Duration currentReserve = adjustCharacteristicsSectionsWithReserve(characteristicSections,
					Duration.fromTotalMilliSecond(currentReserveInMS));
			if (Math.abs(currentReserve.getTotalMilliSecond() - currentReserveInMS) < TOLERANCE.getTotalMilliSecond()) {
				break;
			}
			currentReserveInMS = currentReserve.getTotalMilliSecond();
			// combine sections that has same max velocity but different behavior sections
			characteristicSections = combineSections(characteristicSections);

		}

		return characteristicSections;
	}

	// combine sections that has same max velocity but different behavior sections
	private List<CharacteristicSection> combineSections(List<CharacteristicSection> characteristicSections) {
		List<CharacteristicSection> newSections = new ArrayList<>();
		List<LinkEdge> edges = new ArrayList<>();
		List<BehaviorSection> behaviors = new ArrayList<>();
		edges.addAll(characteristicSections.get(0).getEdges());
		behaviors.addAll(characteristicSections.get(0).getBehaviorSections());
		Velocity entry = characteristicSections.get(0).getEntryVelocity();
		Velocity maxVelocity = characteristicSections.get(0).getMaxVelocity();

		for (int i = 1; i < characteristicSections.size(); i++) {
			CharacteristicSection cs = characteristicSections.get(i);
			// A section joins the group only if it has the group's max velocity and is entered at
			// that speed. The group keeps the first section's entry and the last merged section's
			// exit.
			if (cs.getMaxVelocity().equals(maxVelocity) && cs.getMaxVelocity().equals(cs.getEntryVelocity())) {
				// combine this section
				edges.addAll(cs.getEdges());
				behaviors.addAll(cs.getBehaviorSections());
			} else {
				// create a new sections
				CharacteristicSection newCS = new CharacteristicSection(edges, maxVelocity);
				newCS.setEntryVelocity(Velocity.copy(entry));
				newCS.setExitVelocity(Velocity.copy(characteristicSections.get(i - 1).getExitVelocity()));
				newCS.addBehaviorSections(behaviors);
				newSections.add(newCS);
				// initialize for next section
				edges = new ArrayList<>();
				edges.addAll(cs.getEdges());
				behaviors = new ArrayList<>();
				behaviors.addAll(cs.getBehaviorSections());
				entry = cs.getEntryVelocity();
				maxVelocity = cs.getMaxVelocity();
			}
		}

		// create the last section
		CharacteristicSection newCS = new CharacteristicSection(edges, maxVelocity);
		newCS.setEntryVelocity(Velocity.copy(entry));
		newCS.setExitVelocity(
				Velocity.copy(characteristicSections.get(characteristicSections.size() - 1).getExitVelocity()));
		newCS.addBehaviorSections(behaviors);
		newSections.add(newCS);

		return newSections;
	}

	// adjust the velocities in characteristics sections and return the remaining reserve
	private Duration adjustCharacteristicsSectionsWithReserve(List<CharacteristicSection> characteristicSections,
			Duration reserve) {
		// create the energy saving map for all reducible characteristic sections that
		// have resolution greater than delta velocity
		TreeMap<Double, TreeMap<Duration, EnergySavingLog>> esMap = buildEnergySavingMap(characteristicSections,
				reserve);
		if (esMap.size() == 0) {
			return reserve;
		}

		Set<Integer> indexOfProcessedCSSet = new HashSet<>();
		double currentReserveInMS = reserve.getTotalMilliSecond();
		// find out the characteristics section that can save the energy at most.
		for (Map.Entry<Double, TreeMap<Duration, EnergySavingLog>> esEntry : esMap.entrySet()) {
			for (EnergySavingLog es : esEntry.getValue().values()) {
				// characteristics section may have more than one log instances, but only the one
				// that has higher energy saving can be reduced for the current iteration
				// the other logs are included in the next iteration
				if (indexOfProcessedCSSet.contains(es.getIndexOfCharacteristicSection())) {
					continue;
				}
				if (currentReserveInMS >= es.getDeltaT().getTotalMilliSecond()) {
					buildBehaviorSections(characteristicSections.get(es.getIndexOfCharacteristicSection()),
							es.getvMax(), reserve);
					currentReserveInMS -= es.getDeltaT().getTotalMilliSecond();
					indexOfProcessedCSSet.add(es.getIndexOfCharacteristicSection());
				}
			}
		}
		return Duration.fromTotalMilliSecond(currentReserveInMS);
	}

	// create the energy saving map for the characteristic sections that
	// have resolution greater than delta velocity
	private TreeMap<Double, TreeMap<Duration, EnergySavingLog>> buildEnergySavingMap(
			List<CharacteristicSection> characteristicSections, Duration reserve) {
		// The outer key is joules saved per second of extra time, highest first.
		TreeMap<Double, TreeMap<Duration, EnergySavingLog>> esMap = new TreeMap<>(Collections.reverseOrder());
		for (int i = 0; i < characteristicSections.size(); i++) {
			CharacteristicSection cs = characteristicSections.get(i);
			List<BehaviorSection> bsBackup = new ArrayList<>();
			bsBackup.addAll(cs.getBehaviorSections());
			double currentMaxMpS = cs.getMaxVelocity().getMeterPerSecond();
			Duration currentRunningTime = cs.getRunningTime();
			Energy currentEnergy = cs.getEnergy(trainDef);

			// if both of its entry velocity and exit velocity entry are smaller than its
			// max velocity
			// then it can be reduced
			if (!(currentMaxMpS > cs.getEntryVelocity().getMeterPerSecond()
					&& currentMaxMpS > cs.getExitVelocity().getMeterPerSecond())) {
				continue;
			}
			boolean canReduce = true;
			while (canReduce) {
				currentMaxMpS -= CharacteristicSectionCalculator.deltaV.getMeterPerSecond();
				canReduce = (currentMaxMpS > cs.getEntryVelocity().getMeterPerSecond()
						&& currentMaxMpS > cs.getExitVelocity().getMeterPerSecond());
				// The last candidate is clamped to max(entry, exit). The while condition is then
				// false, so this is the final probe.
				if (!canReduce) {
					// try to find a value that is smaller than delta velocity
					currentMaxMpS = Math.max(cs.getEntryVelocity().getMeterPerSecond(),
							cs.getExitVelocity().getMeterPerSecond());

				}
				if (Math.abs(currentMaxMpS) < 0.000001) {
					// no way to reduce
					break;
				}
				// adjust the phases for the current characteristic section
				buildBehaviorSections(cs, Velocity.fromMeterPerSecond(currentMaxMpS), reserve);
				// indicator 1: skip this velocity if reducing it does not save energy
				double savedJoules = currentEnergy.getJoules() - cs.getEnergy(trainDef).getJoules();
				double extraMS = cs.getRunningTime().getTotalMilliSecond() - currentRunningTime.getTotalMilliSecond();
				// When the final clamped candidate saves no energy, the loop still ends because
				// canReduce is false.
				if (savedJoules < 0) {
					continue;
				}
				// indicator 2: stop reducing once the extra running time exceeds the
				// available reserve
				if (extraMS > reserve.getTotalMilliSecond()) {
					break;
				}
				EnergySavingLog es = new EnergySavingLog(Velocity.fromMeterPerSecond(currentMaxMpS),
						Duration.fromTotalMilliSecond(extraMS),
						Energy.fromJoules(savedJoules < 0.0 ? 0.0 : savedJoules), i);
				// Only candidates that cost extra time are logged.
				if (es.getDeltaT().getTotalMilliSecond() > 0.0) {
					TreeMap<Duration, EnergySavingLog> durationMap = esMap.get(es.getJoulesPerSecond());
					if (durationMap == null) {
						// For an equal ratio, the larger extra time comes first. A log with the
						// same ratio and delta T replaces the earlier one.
						durationMap = new TreeMap<>(Collections.reverseOrder());
						esMap.put(es.getJoulesPerSecond(), durationMap);
					}
					durationMap.put(es.getDeltaT(), es);
				}
			}
			cs.clear();
			cs.addBehaviorSections(bsBackup);
		}
		return esMap;
	}

	private void buildBehaviorSections(CharacteristicSection characteristicSection, Velocity vMax, Duration reserve) {
		Velocity vEntry = characteristicSection.getEntryVelocity();
		Velocity vExit = characteristicSection.getExitVelocity();
		// This returns before clear(), so a zero-length section keeps whatever behavior sections
		// it had.
		if (characteristicSection.getLength().getMeter() == 0) {
			return;
		}
		characteristicSection.clear();
		double aMeter, bMeter, cruisingMeter;
		double currentMpS = vMax.getMeterPerSecond();

		while (true) {
			// When vMax is below both entry and exit, the section is left cleared with no behavior
			// sections.
			if (currentMpS < vEntry.getMeterPerSecond() && currentMpS < vExit.getMeterPerSecond()) {
				break;
			}
			// build the acceleration point curve that uses currentMpS as end velocity
			List<DiscretePoint> aPoints = null;
			// build the braking point curve that uses currentMpS as start velocity
			List<DiscretePoint> bPoints = null;
			aMeter = 0;
			bMeter = 0;
			// if current velocity is not the characteristic's start velocity, need
			// acceleration section
			if (currentMpS > vEntry.getMeterPerSecond()) {
				aPoints = CharacteristicSectionCalculator.calculateAccelerationCurve(vEntry,
						Velocity.fromMeterPerSecond(currentMpS), trainDef);
				// If no acceleration curve exists for this target, the next lower speed is tried.
				if (aPoints == null) {
					if (isReachToMinimumAllowedVelocity(currentMpS, vEntry, vExit)) {
						return;
					}
					currentMpS = updateCurrentMpS(currentMpS, vEntry, vExit);
					continue;
				} else {
					// if max velocity is not achievable after acceleration, update max velocity
					if (aPoints.get(aPoints.size() - 1).getVelocity().getMeterPerSecond() < currentMpS) {
						currentMpS = aPoints.get(aPoints.size() - 1).getVelocity().getMeterPerSecond();
					}
				}
				aMeter = DiscretePoint.getTotalLength(aPoints).getMeter();
			}

			// if current velocity is not the characteristic's exit velocity, need braking
			// section
			if (currentMpS > vExit.getMeterPerSecond()) {
				bPoints = CharacteristicSectionCalculator.calculateBrakingCurve(
						Velocity.fromMeterPerSecond(currentMpS), vExit, trainDef);
				bMeter = DiscretePoint.getTotalLength(bPoints).getMeter();
			}

			cruisingMeter = characteristicSection.getLength().getMeter() - aMeter - bMeter;
			// Residues within 1e-6 m count as exactly fitting, so rounding does not force a lower
			// speed.
			if (Math.abs(cruisingMeter) < 0.000001) {
				cruisingMeter = 0;
			}
			if (cruisingMeter >= 0) {
				// create behavior section based on acceleration, cruising, braking
				setBehaviorSections(characteristicSection, aPoints, bPoints, cruisingMeter, currentMpS, reserve);
				return;
			} else {
				// Giving up here leaves the section cleared with no behavior sections.
				if (isReachToMinimumAllowedVelocity(currentMpS, vEntry, vExit)) {
					return;
				}
				currentMpS = updateCurrentMpS(currentMpS, vEntry, vExit);
				continue;
			}
		} // while loop
	}

	// if the minimum allowed velocity meets current velocity, cannot devide any
	// more. Stop to decrease.
	private boolean isReachToMinimumAllowedVelocity(double currentMpS, Velocity vEntry, Velocity vExit) {
		// Exact equality is enough because updateCurrentMpS clamps to exactly max(entry, exit) or
		// minV. So the first failed attempt after a clamp ends the search.
		if (currentMpS == vEntry.getMeterPerSecond() || currentMpS == vExit.getMeterPerSecond()
				|| currentMpS == CharacteristicSectionCalculator.minV.getMeterPerSecond()) {
			return true;
		}
		return false;
	}

	// current velocity is reduced from 1 to n, where n times of delta velocity
	private double updateCurrentMpS(double mPs, Velocity vEntry, Velocity vExit) {
		double currentMpS = mPs;
		currentMpS -= CharacteristicSectionCalculator.deltaV.getMeterPerSecond();
		// The speed never drops below the larger of entry and exit. E.g. with a 1 m/s step,
		// current 10.4, entry 10 and exit 8 give 9.4, which is clamped to 10.
		if (currentMpS < vEntry.getMeterPerSecond() || currentMpS < vExit.getMeterPerSecond()) {
			// no way to be smaller. all values are reached to the boundary.
			currentMpS = Math.max(vEntry.getMeterPerSecond(), vExit.getMeterPerSecond());
		}
		if (Math.abs(currentMpS) < 0.000001) {
			// no way to reduce
			currentMpS = CharacteristicSectionCalculator.minV.getMeterPerSecond();
		}
		return currentMpS;
	}

	// create behavior section based on acceleration, cruising, braking
	private void setBehaviorSections(CharacteristicSection characteristicSection, List<DiscretePoint> aPoints,
			List<DiscretePoint> bPoints, double cruisingMeter, double currentMpS, Duration reserve) {
		BehaviorSection acceleration = null;
		BehaviorSection cruising = null;
		BehaviorSection coasting = null;
		BehaviorSection braking = null;
		List<DiscretePoint> cruisingPoints = new ArrayList<>();

		if (aPoints != null) {
			acceleration = new BehaviorSection(BehaviorPhase.ACCELERATION, aPoints);
			cruisingPoints.add(new DiscretePoint(Length.fromMeter(0), aPoints.get(aPoints.size() - 1).getVelocity(),
					Duration.fromTotalMilliSecond(0)));
		} else {
			cruisingPoints.add(new DiscretePoint(Length.fromMeter(0), Velocity.fromMeterPerSecond(currentMpS),
					Duration.fromTotalMilliSecond(0)));
		}

		if (bPoints != null) {
			// use remained reserve, if it is possible, substitute a portion of braking
			// curve with coasting curve to increase average speed.
			if (reserve != null) {
				// try to use a part of the braking curve to build a coasting curve
				double accelerationMS = 0;
				if (aPoints != null) {
					accelerationMS = DiscretePoint.getTotalDuration(aPoints).getTotalMilliSecond();
				}
				coasting = buildCoastingCurve(bPoints, Length.fromMeter(cruisingMeter), accelerationMS, reserve);
				if (coasting != null) {
					// coasting has been created, need to remove the coasting length from braking
					// curve
					double coastBMeter = 0;
					for (int i = 0; i < bPoints.size(); i++) {
						coastBMeter += bPoints.get(i).getDistance().getMeter();
						if (bPoints.get(i).getVelocity().equals(coasting.getEndVelocity())) {
							// found point that has the same velocity as coasting
							// remove that part of braking curve
							bPoints.subList(0, i + 1).clear();
							if (bPoints.size() > 0) {
								// add this point with 0 length to braking curve as the first item
								bPoints.add(0, new DiscretePoint(Length.fromMeter(0), coasting.getEndVelocity(),
										Duration.fromTotalMilliSecond(0)));
							}
							// create braking section
							braking = new BehaviorSection(BehaviorPhase.BRAKING, bPoints);
							// cruising length has to be bigger because of coasting.
							cruisingMeter = cruisingMeter + coastBMeter - coasting.getLength().getMeter();
							// create cruising points;
							cruisingPoints.add(new DiscretePoint(Length.fromMeter(cruisingMeter),
									coasting.getStartVelocity(), Duration.fromTotalSecond(
											cruisingMeter / coasting.getStartVelocity().getMeterPerSecond())));
							// create cruising section;
							cruising = new BehaviorSection(BehaviorPhase.CRUISING, cruisingPoints);
							break;
						}
					}
				}
			}
			// This is also reached when a coast was built but no braking point equals its end
			// velocity. The coast is then discarded so the section keeps the full braking curve.
			if (braking == null && cruising == null) {
				// if reserve is not enough to create coasting section
				braking = new BehaviorSection(BehaviorPhase.BRAKING, bPoints);
				cruisingPoints.add(new DiscretePoint(Length.fromMeter(cruisingMeter), bPoints.get(0).getVelocity(),
						Duration.fromTotalSecond(
								cruisingMeter / bPoints.get(0).getVelocity().getMeterPerSecond())));
				cruising = new BehaviorSection(BehaviorPhase.CRUISING, cruisingPoints);
				coasting = null;
			}
		} else {
			// Cruise time is length over speed. E.g. 500 m at 20 m/s gives 25 s.
			cruisingPoints.add(new DiscretePoint(Length.fromMeter(cruisingMeter), Velocity.fromMeterPerSecond(currentMpS),
					Duration.fromTotalSecond(cruisingMeter / currentMpS)));
			cruising = new BehaviorSection(BehaviorPhase.CRUISING, cruisingPoints);
		}
		// Phases are always added in the order acceleration, cruising, coasting, braking.
		if (acceleration != null) {
			characteristicSection.addBehaviorSection(acceleration);
		}
		if (cruising != null) {
			characteristicSection.addBehaviorSection(cruising);
		}
		if (coasting != null) {
			characteristicSection.addBehaviorSection(coasting);
		}
		if (braking != null) {
			characteristicSection.addBehaviorSection(braking);
		}
	}

	// use part of the braking length to build coasting curve. The return
	// BehaviorSection is the coasting behavior section. It is null if no coasting
	// curve fits into the braking and cruising length
	private BehaviorSection buildCoastingCurve(List<DiscretePoint> brakingPoints, Length cruisingLength,
			double accelerationMS, Duration reserve) {
		Velocity vStart = brakingPoints.get(0).getVelocity();
		double fullBMeter = DiscretePoint.getTotalLength(brakingPoints).getMeter();
		double restBMeter = 0;
		// Coast end velocities are tried from the last braking point back toward the first, and
		// index 0 is never tried. At step i, restBMeter holds the distance of the points after i.
		// So the coast may use the cruising length plus the braking distance up to point i. E.g.
		// 300 m of braking with a 50 m last step and 200 m of cruising allows 500 m on the first
		// try and 450 m on the next.
		for (int i = brakingPoints.size() - 1; i >= 1; i--) {
			Velocity vEnd = brakingPoints.get(i).getVelocity();
			List<DiscretePoint> coastingPoints = CharacteristicSectionCalculator.calculateCoastingCurve(vStart, vEnd,
					trainDef);
			double coastingMeter = DiscretePoint.getTotalLength(coastingPoints).getMeter();
			if (coastingMeter <= fullBMeter - restBMeter + cruisingLength.getMeter()) {
				return new BehaviorSection(BehaviorPhase.COASTING, coastingPoints);
			}
			restBMeter += brakingPoints.get(i).getDistance().getMeter();
		}
		return null;
	}

	/**
	 * This serves both as the smallest reserve worth spending and as the smallest progress per
	 * iteration.
	 */
	final static Duration TOLERANCE = Duration.fromTotalMilliSecond(10);
}
